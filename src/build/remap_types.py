#!/usr/bin/env python3
"""Moves the app's resource types to the type ids that res/values/public.xml gives.

Debian's aapt insists that attr is type 1, while the committed R classes put attr at 3, string at
0x0e and so on. aapt.sh therefore runs aapt on a copy of public.xml with the types renumbered from
1, and this script moves every package 0x7f type id back, in resources.arsc, in each compiled XML
file of the packed APK and in the generated R classes.
Usage: remap_types.py PUBLIC_XML APK R_SOURCE_DIR   (the APK and R files are rewritten in place)
       remap_types.py --aapt-public PUBLIC_XML OUT   (writes the copy for aapt)"""
import os, re, struct, sys, zipfile

def wanted(public_xml):
    """Type name -> type id, as public.xml gives them."""
    found = {}
    for kind, rid in re.findall(r'<public type="(\w+)" name="[^"]+" id="0x7f([0-9a-f]{2})', open(public_xml).read()):
        found[kind] = int(rid, 16)
    return found

def aapt_order(types):
    """attr first, then the other types in their wanted order: ids aapt accepts."""
    names = sorted(types, key=lambda t: (t != "attr", types[t]))
    return {name: i + 1 for i, name in enumerate(names)}

def read_pool(data, at):
    count, _, flags, start = struct.unpack_from("<IIII", data, at + 8)
    offsets = struct.unpack_from("<%dI" % count, data, at + 28)
    names = []
    for off in offsets:
        p = at + start + off
        if flags & 0x100:
            n = data[p + 1]
            names.append(data[p + 2:p + 2 + n].decode())
        else:
            n = struct.unpack_from("<H", data, p)[0]
            names.append(data[p + 2:p + 2 + 2 * n].decode("utf-16-le"))
    return names

def write_pool(names):
    body, offsets = b"", []
    for name in names:
        raw = name.encode()
        offsets.append(len(body))
        body += bytes([len(name), len(raw)]) + raw + b"\0"
    body += b"\0" * (-len(body) % 4)
    start = 28 + 4 * len(names)
    return struct.pack("<HHIIIIII", 1, 28, start + len(body), len(names), 0, 0x100, start, 0) + struct.pack("<%dI" % len(names), *offsets) + body

def fix(value, move):
    if value >> 24 == 0x7f and (value >> 16 & 0xff) in move:
        return (value & 0xff00ffff) | move[value >> 16 & 0xff] << 16
    return value

def fix_value(buf, at, move):
    kind = buf[at + 3]
    if kind in (1, 2, 7, 8):
        struct.pack_into("<I", buf, at + 4, fix(struct.unpack_from("<I", buf, at + 4)[0], move))

def remap_arsc(data, final):
    header_size, = struct.unpack_from("<H", data, 2)
    out = bytearray(data[:header_size])
    at = header_size
    move = {}
    while at < len(data):
        kind, hsize, size = struct.unpack_from("<HHI", data, at)
        chunk = data[at:at + size]
        if kind == 0x0200:
            chunk, move = remap_package(chunk, final)
        out += chunk
        at += size
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out), move

def remap_package(pkg, final):
    hsize, = struct.unpack_from("<H", pkg, 2)
    type_at, last_type, key_at = struct.unpack_from("<III", pkg, 268)
    names = read_pool(pkg, type_at)
    old = {name: i + 1 for i, name in enumerate(names)}
    free = [i for i in range(1, 256) if i not in final.values()]
    new = dict(final)
    for name in names:
        if name not in new:
            new[name] = free.pop(0)
    move = {old[n]: new[n] for n in names}
    slots = max(new[n] for n in names)
    order = ["unused%d" % i for i in range(slots)]
    for n in names:
        order[new[n] - 1] = n
    pool = write_pool(order)
    rest = bytearray(pkg[key_at:])
    at = struct.unpack_from("<I", rest, 4)[0]
    while at < len(rest):
        kind, chsize, size = struct.unpack_from("<HHI", rest, at)
        if kind in (0x0201, 0x0202):
            rest[at + 8] = move[rest[at + 8]]
        if kind == 0x0201:
            count, start = struct.unpack_from("<II", rest, at + 12)
            for i in range(count):
                off, = struct.unpack_from("<I", rest, at + chsize + 4 * i)
                if off == 0xFFFFFFFF:
                    continue
                e = at + start + off
                esize, flags = struct.unpack_from("<HH", rest, e)
                if flags & 1:
                    parent, n = struct.unpack_from("<II", rest, e + 8)
                    struct.pack_into("<I", rest, e + 8, fix(parent, move))
                    for m in range(n):
                        p = e + esize + 12 * m
                        struct.pack_into("<I", rest, p, fix(struct.unpack_from("<I", rest, p)[0], move))
                        fix_value(rest, p + 4, move)
                else:
                    fix_value(rest, e + esize, move)
        at += size
    head = bytearray(pkg[:hsize])
    struct.pack_into("<III", head, 268, hsize, len(order), hsize + len(pool))
    out = head + pool + rest
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out), move

def remap_xml(data, move):
    buf = bytearray(data)
    at = struct.unpack_from("<H", buf, 2)[0]
    while at < len(buf):
        kind, hsize, size = struct.unpack_from("<HHI", buf, at)
        if kind == 0x0180:
            for p in range(at + hsize, at + size, 4):
                struct.pack_into("<I", buf, p, fix(struct.unpack_from("<I", buf, p)[0], move))
        elif kind == 0x0102:
            start, asize, count = struct.unpack_from("<HHH", buf, at + 24)
            for i in range(count):
                fix_value(buf, at + 16 + start + asize * i + 12, move)
        at += size
    return bytes(buf)

def main():
    if sys.argv[1] == "--aapt-public":
        text = open(sys.argv[2]).read()
        order = aapt_order(wanted(sys.argv[2]))
        text = re.sub(r'<public type="(\w+)"( name="[^"]+" id="0x7f)([0-9a-f]{2})',
                      lambda m: '<public type="%s"%s%02x' % (m[1], m[2], order[m[1]]), text)
        open(sys.argv[3], "w").write(text)
        return
    public_xml, apk, r_dir = sys.argv[1:4]
    final = wanted(public_xml)
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    arsc, move = remap_arsc(dict((i.filename, d) for i, d in entries)["resources.arsc"], final)
    with zipfile.ZipFile(apk + ".tmp", "w") as z:
        for info, data in entries:
            if info.filename == "resources.arsc":
                data = arsc
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = remap_xml(data, move)
            z.writestr(info, data)
    os.replace(apk + ".tmp", apk)
    for root, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(root, name)
            text = re.sub(r"0x7f([0-9a-f]{2})([0-9a-f]{4})", lambda m: "0x%08x" % fix(int(m[0], 16), move), open(path).read())
            open(path, "w").write(text)

main()
