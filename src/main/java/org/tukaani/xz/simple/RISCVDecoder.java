package org.tukaani.xz.simple;

import org.tukaani.xz.common.ByteArrayView;

public final class RISCVDecoder implements SimpleFilter {
	private int pos;

	public RISCVDecoder(int startPos) {
		pos = startPos;
	}

	public int code(byte[] buf, int off, int len) {
		// Every candidate needs eight readable bytes because an AUIPC pair reads up to i + 7.
		int end = off + len - 8;
		int i;

		for (i = off; i <= end; i += 2) {
			int inst = buf[i] & 0xFF;

			if (inst == 0xEF) {
				// JAL instructions are encoded as:
				//
				//   Bits 0-6:   Opcode
				//   Bits 7-11:  RegRd
				//   Bits 12-31: Imm
				//
				// A first byte of 0xEF is JAL with bit 0 of RegRd set.
				// Requiring bits 0, 2 and 3 of byte1 to be clear limits
				// RegRd to x1 or x5.
				int byte1 = buf[i + 1] & 0xFF;
				if ((byte1 & 0x0D) != 0) {
					continue;
				}

				int byte2 = buf[i + 2] & 0xFF;
				int byte3 = buf[i + 3] & 0xFF;
				int pc = pos + i - off;

				int addr = ((byte1 & 0xF0) << 13) | (byte2 << 9) | (byte3 << 1);
				// Subtracting pc turns the stored absolute target back into a relative offset.
				addr -= pc;

				buf[i + 1] = (byte) ((byte1 & 0x0F) | ((addr >>> 8) & 0xF0));
				buf[i + 2] = (byte) (((addr >>> 16) & 0x0F)
						| ((addr >>> 7) & 0x10) | ((addr << 4) & 0xE0));
				buf[i + 3] = (byte) (((addr >>> 4) & 0x7F)
						| ((addr >>> 13) & 0x80));

				i += 2;
			} else if ((inst & 0x7F) == 0x17) { // AUIPC
				inst |= (buf[i + 1] & 0xFF) << 8;
				inst |= (buf[i + 2] & 0xFF) << 16;
				inst |= (buf[i + 3] & 0xFF) << 24;

				int inst2;
				if ((inst & 0xE80) != 0) {
					// RegRd is neither x0 nor x2.
					int inst2Orig = ByteArrayView.getIntLE(buf, i + 4);

					// The following instruction must be a 32-bit one
					// (low bits 11) whose RegRs1 (bits 15-19) equals
					// this AUIPC's RegRd (bits 7-11).
					if ((((inst << 8) ^ inst2Orig) & 0xF8003) != 3) {
						i += 4;
						continue;
					}

					inst2 = (inst & 0xFFFFF000) | (inst2Orig >>> 20);
					inst = (inst2Orig << 12) | 0x117;
				} else {
					// RegRd is x0 or x2.
					int byte3 = inst >>> 27;
					if (((inst - 0x3100) & 0x3F80) >= (byte3 & 0x1D)) {
						// Pattern not matched; move on by two bytes.
						i += 2;
						continue;
					}

					inst2 = ByteArrayView.getIntBE(buf, i + 4);

					int addr = inst2 - (pos + i - off);

					inst2 = (inst >>> 12) | (addr << 20);
					// Adding 0x800 offsets the sign extension of the low 12 bits held in inst2.
					inst = 0x17 | (byte3 << 7) | ((addr + 0x800) & 0xFFFFF000);
				}

				ByteArrayView.setIntLE(buf, i, inst);
				ByteArrayView.setIntLE(buf, i + 4, inst2);
				// With the loop's step of 2, this skips both 4-byte instructions.
				i += 6;
			}
		}

		// Bytes processed, which may be less than len; pos advances by the same amount.
		i -= off;
		pos += i;
		return i;
	}
}
