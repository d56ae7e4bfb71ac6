package sinclair.basic;

/**
 * Addresses of the ZX81 system variables, which start at 0x4000 (16384). The sizes are those
 * passed in dumpSystemVariables.
 */
public class ZX81SysVars {
	// System Variable Addresses and their name
	public static final int START = 0x4000;
	public static final int ERR_NR = START;
	public static final int FLAGS = START + 1;
	public static final int ERR_SP = START + 2;
	public static final int RAMTOP = START + 4;
	public static final int MODE = START + 6;
	public static final int PPC = START + 7;
	public static final int VERSN = START + 9;
	public static final int E_PPC = START + 10;
	public static final int D_FILE = START + 12;
	public static final int DF_CC = START + 14;
	public static final int VARS = START + 16;
	public static final int DEST = START + 18;
	public static final int E_LINE = START + 20;
	public static final int CH_ADD = START + 22;
	public static final int X_PTR = START + 24;
	public static final int STKBOT = START + 26;
	public static final int STKEND = START + 28;
	public static final int BREG = START + 30;
	public static final int MEM = START + 31;
	public static final int UN1 = START + 33;
	public static final int DF_SZ = START + 34;
	public static final int S_TOP = START + 35;
	public static final int LAST_K = START + 37;
	public static final int DEBOUN = START + 39;
	public static final int MARGIN = START + 40;
	public static final int NXTLIN = START + 41;
	public static final int OLDPPC = START + 43;
	public static final int FLAGX = START + 45;
	public static final int STRLEN = START + 46;
	public static final int T_ADDR = START + 48;
	public static final int SEED = START + 50;
	public static final int FRAMES = START + 52;
	public static final int COORDS = START + 54;
	public static final int COORDY = START + 55;
	public static final int PR_CC = START + 56;
	public static final int S_POSN = START + 57;
	public static final int S_POSL = START + 58;
	public static final int CDFLAG = START + 59;
	public static final int PRBUFF = START + 60;
	public static final int MEMBOT = START + 93;
	public static final int UN2 = START + 123;
	/**
	 * 0x4000 + 125 = 16509, one past the two bytes of UN2.
	 */
	public static final int END = START + 125;  // one after end

	/**
	 * A saved .p file begins at VERSN (16393), so the nine bytes before it are not in the file.
	 */
	public static final int SAVE_START = VERSN;

	/**
	 * Dumps the contents of the system variables.
	 * <p/>
	 * Variables whose address lies below firstVar are skipped.
	 * <p/>
	 * For simplicity we use firstVar for the address of the first variable.
	 * When dumping the system variables of a saved .p file, firstVar is the
	 * address of the first byte of the file, usually 16393 (VERSN).
	 *
	 * @param memory   the memory block
	 * @param start    the start index within the memory
	 * @param firstVar the address of the first system variable
	 * @param buff     the buffer to dump the data into
	 */
	public static void dumpSystemVariables(byte[] memory, int start, int firstVar, final StringBuffer buff) {
		// Listed in address order. With firstVar set to VERSN, the six variables before it are
		// skipped.
		dumpSystemVariable(memory, start, firstVar, buff, ERR_NR, "ERR_NR", 1);
		dumpSystemVariable(memory, start, firstVar, buff, FLAGS, "FLAGS ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, ERR_SP, "ERR_SP", 2);
		dumpSystemVariable(memory, start, firstVar, buff, RAMTOP, "RAMTOP", 2);
		dumpSystemVariable(memory, start, firstVar, buff, MODE, "MODE  ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, PPC, "PPC   ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, VERSN, "VERSN ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, E_PPC, "E_PPC ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, D_FILE, "D_FILE", 2);
		dumpSystemVariable(memory, start, firstVar, buff, DF_CC, "DF_CC ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, VARS, "VARS  ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, DEST, "DEST  ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, E_LINE, "E_LINE", 2);
		dumpSystemVariable(memory, start, firstVar, buff, CH_ADD, "CH_ADD", 2);
		dumpSystemVariable(memory, start, firstVar, buff, X_PTR, "X_PTR ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, STKBOT, "STKBOT", 2);
		dumpSystemVariable(memory, start, firstVar, buff, STKEND, "STKEND", 2);
		dumpSystemVariable(memory, start, firstVar, buff, BREG, "BREG  ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, MEM, "MEM   ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, UN1, "UN1   ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, DF_SZ, "DF_SZ ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, S_TOP, "S_TOP ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, LAST_K, "LAST_K", 2);
		dumpSystemVariable(memory, start, firstVar, buff, DEBOUN, "DEBOUN", 1);
		dumpSystemVariable(memory, start, firstVar, buff, MARGIN, "MARGIN", 1);
		dumpSystemVariable(memory, start, firstVar, buff, NXTLIN, "NXTLIN", 2);
		dumpSystemVariable(memory, start, firstVar, buff, OLDPPC, "OLDPPC", 2);
		dumpSystemVariable(memory, start, firstVar, buff, FLAGX, "FLAGX ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, STRLEN, "STRLEN", 2);
		dumpSystemVariable(memory, start, firstVar, buff, T_ADDR, "T_ADDR", 2);
		dumpSystemVariable(memory, start, firstVar, buff, SEED, "SEED  ", 2);
		dumpSystemVariable(memory, start, firstVar, buff, FRAMES, "FRAMES", 2);
		dumpSystemVariable(memory, start, firstVar, buff, COORDS, "COORDS", 1);
		dumpSystemVariable(memory, start, firstVar, buff, COORDY, "COORDY", 1);
		dumpSystemVariable(memory, start, firstVar, buff, PR_CC, "PR_CC ", 1);
		dumpSystemVariable(memory, start, firstVar, buff, S_POSN, "S_POSN", 1);
		dumpSystemVariable(memory, start, firstVar, buff, S_POSL, "S_POSL", 1);
		dumpSystemVariable(memory, start, firstVar, buff, CDFLAG, "CDFLAG", 1);
		// PRBUFF and MEMBOT are longer than two bytes, but getVariableValue reads at most two, so
		// only the value of their first two bytes is printed.
		dumpSystemVariable(memory, start, firstVar, buff, PRBUFF, "PRBUFF", 33);
		dumpSystemVariable(memory, start, firstVar, buff, MEMBOT, "MEMBOT", 30);
		dumpSystemVariable(memory, start, firstVar, buff, UN2, "UN2   ", 2);
	}

	/**
	 * Dumps the contents of the system variable.
	 * <p/>
	 * For simplicity we use firstVar for the address of the first variable.
	 *
	 * @param memory    the memory block
	 * @param start     the start index within the memory
	 * @param firstVar  the address of the first system variable
	 * @param buff      the buffer to dump the data into
	 * @param varAddr   the address of the system variable
	 * @param varName   the name of the system variable
	 * @param varLength the length of the system variable
	 */
	private static void dumpSystemVariable(final byte[] memory, final int start, final int firstVar,
	                                       final StringBuffer buff, final int varAddr, final String varName, final int varLength) {
		// Variables below firstVar are not in the memory block.
		if (varAddr >= firstVar) {
			final int value = getVariableValue(memory, start, firstVar, varAddr, varLength);
			buff.append(varName)
					.append(" = ")
					.append(value)
					.append('\n');
		}
	}

	/**
	 * Reads a system variable from a memory block that starts at VERSN and returns
	 * its value relative to VERSN.
	 *
	 * @param memory     the memory block
	 * @param varAddress the address of the variable that form part of the p file
	 * @param varSize    the size of the variable
	 * @return the offset within the p file of the variable
	 */
	public static int getVariableValueOffset(final byte[] memory, final int varAddress, final int varSize) {
		// For example, if D_FILE holds 16509, the result is 16509 - 16393 = 116 bytes into the
		// file.
		return getVariableValue(memory, 0, VERSN, varAddress, varSize) - VERSN;
	}

	/**
	 * Reads a system variable and returns its value relative to firstVar.
	 * <p/>
	 * For simplicity we use firstVar for the address of the first variable.
	 * When reading from a saved .p file, firstVar is the address of the first
	 * byte of the file.
	 *
	 * @param memory     the memory block
	 * @param start      the start index within the memory
	 * @param firstVar   the address of the first system variable
	 * @param varAddress the address of the variable that form part of the p file
	 * @param varSize    the size of the variable
	 * @return the offset within the p file of the variable
	 */
	public static int getVariableValueOffset(final byte[] memory, final int start, final int firstVar, final int varAddress, final int varSize) {
		return getVariableValue(memory, start, firstVar, varAddress, varSize) - firstVar;
	}

	/**
	 * Reads a system variable from a memory block that starts at VERSN.
	 *
	 * @param memory     the memory block
	 * @param varAddress the address of the variable that form part of the p file
	 * @param varSize    the size of the variable
	 * @return the value of the variable
	 */
	public static int getVariableValue(final byte[] memory, final int varAddress, final int varSize) {
		return getVariableValue(memory, 0, VERSN, varAddress, varSize);
	}

	/**
	 * Reads a one or two byte (little endian) system variable.
	 * <p/>
	 * For simplicity we use firstVar for the address of the first variable.
	 * When reading from a saved .p file, firstVar is the address of the first
	 * byte of the file.
	 * <p/>
	 * Returns 0 if the variable lies below firstVar or beyond the memory block.
	 *
	 * @param memory     the memory block
	 * @param start      the start of the analysis in the memory array
	 * @param firstVar   the address of the first variable
	 * @param varAddress the address of the variable that form part of the p file
	 * @param varSize    the size of the variable
	 * @return the value of the variable
	 */
	public static int getVariableValue(final byte[] memory, final int start, final int firstVar,
	                                   final int varAddress, final int varSize) {
		int value = 0;
		// Any address below firstVar gives 0.
		if (varAddress >= firstVar) {
			// For example, VARS at 16400 with firstVar 16393 and start 0 gives pos 7.
			final int pos = start + (varAddress - firstVar);
			// Only up to two bytes are checked because no more are read. Running past the block
			// returns 0, the same as a stored 0.
			if (pos + Math.min(varSize, 2) > memory.length) {
				return 0;
			}
			if (varSize > 0) {
				// The mask undoes Java's sign extension. For example, byte 0x83 reads as 131, not
				// -125.
				value = memory[pos] & 0xff;
			}
			if (varSize > 1) {
				// Little endian, so the second byte is the high one. For example, bytes 0x7D, 0x40
				// give 0x407D = 16509.
				value += (memory[pos + 1] & 0xff) << 8;
			}
		}
		return value;
	}
}
