#!/usr/bin/env python3
# Makes zx81.rom, a stand-in for the ZX81 ROM, which can't be had here.
# The Program Listing window (nordezo.gui.ListCanvas) only uses the ROM's
# character set: 64 glyphs of 8x8 bits (8 bytes each, top row first, the
# most significant bit leftmost) at offset 0x1E00, in ZX81 character order.
# This script writes an 8192 byte file, zero but for those glyphs, taking the
# letters, digits and signs from the free 8x8 console font Lat15-VGA8 of
# Debian's console-setup-linux package, and building the block graphics
# (codes 1-10) from their quadrants. ListCanvas draws codes 128-191 as the
# inverse of codes 0-63.
#
# Run: python3 make-zx81-rom.py [font.psf.gz]
# (needs console-setup-linux; writes zx81.rom beside this script)

import gzip
import os
import sys

FONT = "/usr/share/consolefonts/Lat15-VGA8.psf.gz"
ROM_SIZE = 8192
CHARSET_OFFSET = 0x1E00

# ZX81 codes 11-63
SIGNS = "\"\u00a3$:?()><=+-*/;,.0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

TL, TR, BL, BR = 1, 2, 4, 8
QUADRANTS = [TL, TR, TL | TR, BL, TL | BL, TR | BL, TL | TR | BL]
CHEQUER = [0xAA, 0x55] * 4


def read_psf(path):
    """Returns the glyphs of a PSF1 8x8 font and a map of characters to glyph numbers."""
    data = gzip.open(path).read()
    if data[:2] != b"\x36\x04" or data[3] != 8 or not data[2] & 2:
        sys.exit(path + ": not a PSF1 8x8 font with a unicode table")
    count = 512 if data[2] & 1 else 256
    glyphs = [data[4 + i * 8:12 + i * 8] for i in range(count)]
    table = data[4 + count * 8:]
    chars = {}
    glyph, in_sequence = 0, False
    for i in range(0, len(table), 2):
        u = int.from_bytes(table[i:i + 2], "little")
        if u == 0xFFFF:
            glyph, in_sequence = glyph + 1, False
        elif u == 0xFFFE:
            in_sequence = True
        elif not in_sequence:
            chars.setdefault(chr(u), glyph)
    return glyphs, chars


def block(quadrants):
    rows = []
    for y in range(8):
        left, right = (TL, TR) if y < 4 else (BL, BR)
        rows.append((0xF0 if quadrants & left else 0) | (0x0F if quadrants & right else 0))
    return bytes(rows)


def main():
    glyphs, chars = read_psf(sys.argv[1] if len(sys.argv) > 1 else FONT)
    charset = [bytes(8)]
    charset += [block(q) for q in QUADRANTS]
    charset.append(bytes(CHEQUER))
    charset.append(bytes(4) + bytes(CHEQUER[4:]))
    charset.append(bytes(CHEQUER[:4]) + bytes(4))
    for c in SIGNS:
        charset.append(glyphs[chars[c]])
    rom = bytearray(ROM_SIZE)
    rom[CHARSET_OFFSET:CHARSET_OFFSET + 64 * 8] = b"".join(charset)
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "zx81.rom")
    with open(out, "wb") as f:
        f.write(rom)


if __name__ == "__main__":
    main()
