package sinclair.basic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/***
 * Handles ZX81 BASIC program translation to a text listing.
 *
 */
public class ZX81Basic {

    /**
     * Line wrap length, to split a long line into multiple lines for readability.
     */
    private final static int LINE_WRAP = 80;

    public static boolean DEBUG = false;

    /***
     * Parse and dump the BASIC program to text.
     */
    public static void dumpProgram(byte[] memory, int offset, int displayStart, int vars, int varsEnd,
                                   boolean showNumberData, StringBuffer buff) {
        
        buff.append("BASIC listing:\n\n");
        // Program lines end where the display starts, the display ends at vars and the variables
        // run to varsEnd.
        dumpProgramLines(memory, offset, displayStart, showNumberData, buff);
        buff.append("\nDisplay:\n\n");
        dumpDisplay(memory, displayStart, vars, buff);
        buff.append("\nVariables:\n\n");
        dumpVariables(memory, vars, varsEnd, buff);
    }

    
    /***
     * Parse and dump the BASIC program lines to text.
     */
    public static void dumpProgramLines(byte[] memory, int offset, int programEnd, boolean showNumberData, StringBuffer buff) {
        
        List programLines = getProgramLines(memory, offset, programEnd);
        
        for (int i = 0; i < programLines.size(); i++) {
            Object[] e = (Object[]) programLines.get(i);
            int lineNumber = ((Integer) e[0]).intValue();
            byte[] line = (byte[]) e[1];
            dumpLine(line, lineNumber, showNumberData, true, true, buff);
        }
    }
    
    /**
     * Turn a single line of byte code into a text string.
     * @param memory memory.
     * @param number line number.
     * @param showNumberData whether to show the embedded number data in braces.
     * @param buff buffer to print to.
     */
    public static void dumpLine(byte[] memory, int number, boolean showNumberData, StringBuffer buff) {
        // Defaults to text output with wrapping.
        dumpLine(memory, number, showNumberData, true, true, buff);
    }
    
    
    /**
     * Turn a single line of byte code into a text string.
     * @param memory memory.
     * @param number line number.
     * @param showNumberData whether to show the embedded number data in braces.
     * @param utf8 whether to translate characters to text; otherwise they are
     * written as expanded ZX81 codes.
     * @param wrap whether to split long lines.
     * @param buff buffer to print to.
     */
    public static void dumpLine(byte[] memory, int number, boolean showNumberData, boolean utf8, boolean wrap, StringBuffer buff) {
        
        StringBuffer lineBuffer = new StringBuffer();
        
        String pad = "";
        // Line numbers from 10000 up are shown as a letter plus three digits so the width stays
        // four columns: 12345 becomes "C345" and 10005 becomes "A005". number is reduced here, so
        // the warning below reports the reduced value.
        if (number >= 10000) {
            String first = String.valueOf((char) ('A' + (number - 10000) / 1000));
            if (utf8) {
                lineBuffer.append(first);
            }
            else {
                ZX81Translate.translateASCIIToZX81(first, lineBuffer);
            }
            number = number % 1000;
            pad = (number < 10) ? "00" : (number < 100) ? "0" : "";
        }
        else {
            // Right-aligns to four columns, e.g. 7 becomes "   7".
            pad = (number < 10) ? "   " : (number < 100) ? "  " : (number < 1000) ? " " : "";
        }
        if (utf8) {
            lineBuffer.append(pad).append(number).append(' ');
        }
        else {
            ZX81Translate.translateASCIIToZX81(pad + number + " ", lineBuffer);
        }

        int pos = 0;
        // 234 is the REM token.
        boolean remStatement = (memory[0] & 0xff) == 234;
        // The last byte is left for the NEWLINE check after the loop.
        while (pos < memory.length - 1) {
            int ch = memory[pos++] & 0xff;
            // 0x7e introduces five bytes of number data, which are either shown through getNumber
            // or skipped. Inside a REM line the byte is printed as an ordinary character.
            if (ch == 0x7e && (!remStatement)) {
                if (showNumberData) {
                    lineBuffer.append("{");
                    pos = getNumber(memory, pos, lineBuffer);
                    lineBuffer.append("}");
                }
                else {
                    // Skipping can carry pos past the last byte. The loop then ends, ch stays -1
                    // and the warning below is printed.
                    pos+=5;
                }
            }
            else if (utf8) {      
                lineBuffer.append(ZX81Translate.translateZX81ToASCII(ch));
            }
            else {
                lineBuffer.append(ZX81Translate.expandZX81(ch));                
            }
            
            // Once past LINE_WRAP characters the buffer is flushed. Continuation lines carry no
            // line number, and a piece may run past LINE_WRAP by the width of the last text
            // appended.
            if (wrap && lineBuffer.length() > LINE_WRAP) {
                buff.append(lineBuffer);
                buff.append('\n');
                lineBuffer.setLength(0);
            }
        }
        // -1 means no terminator byte was left to read.
        int ch = -1;
        if (pos < memory.length) {
            ch = memory[pos++] & 0xff;
        }
        if (ch != ZX81Translate.NEWLINE) {
            System.out.println("Warning: BASIC line " + number + " does not end with NEWLINE; line length " + memory.length + " position " + pos + " char " + ch);
        }
        
        buff.append(lineBuffer);
        if (utf8) {
            buff.append('\n');
        }
        else {
            // In ZX81 mode the line ends with the ZX81 NEWLINE code, not '\n', so the whole line
            // stays in ZX81 codes.
            buff.append((char) ZX81Translate.NEWLINE);
        }    
    }
    
    
    /**
     * Read displayed characters.
     * @param memory memory.
     * @param displayStart offset of start of display data.
     * @param vars offset of start of variables data.
     * @param buff buffer to read to.
     */
    public static void dumpDisplay(byte[] memory, int displayStart, int vars, StringBuffer buff) {
        
        int pos = displayStart;
        int end = vars;
        if (end > memory.length) {
            end = memory.length;
        }
        while (pos < end) {
            int ch = memory[pos++] & 0xff;
            // Each NEWLINE ends a display row and '#' frames the rows. The first row has no
            // leading '#', and the output ends with an opening '#' after the last NEWLINE.
            if (ch == ZX81Translate.NEWLINE) {
                buff.append("#\n#");
            }
            else {
                buff.append(ZX81Translate.translateZX81ToASCII(ch));        
            }
        } 
    }
    
    
    /**
     * Get variable names and values.
     * @param memory memory.
     * @param vars offset of start of variables data.
     * @param varsEnd offset of end of variables data.
     * @param buff buffer to read to.
     */
    public static void dumpVariables(byte[] memory, int vars, int varsEnd, StringBuffer buff) {
        
        // wrap is on, so long string and array values span several output lines.
        Map variables = getVariables(memory, vars, varsEnd, true);
        Iterator i = variables.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String varName = (String) e.getKey();
            String varValue = (String) e.getValue();
            buff.append(varName).append("=").append(varValue).append('\n');
        }
    }
    
    
    /**
     * Translate 5 bytes of number data.
     * @param content data.
     * @param pos offset of the number data.
     * @param buff buffer to read to.
     * @return offset after the number data.
     */
    public static int getNumber(byte[] content, int pos, StringBuffer buff) {
        
        // With fewer than five bytes left, the marker is appended and pos is returned unchanged.
        // Callers then carry on reading those bytes themselves; dumpLine prints them as
        // characters.
        if (pos > content.length - 5) {
            buff.append("[invalid number data]");
            return pos;
        }
        
        long exponent = content[pos] & 0xff;
        long high = content[pos+1] & 0xff;
        long second = content[pos+2] & 0xff;
        long third = content[pos+3] & 0xff;
        long low = content[pos+4] & 0xff;
                
        // ZX81 five-byte float. Byte 0 is the exponent, and exponent - 160 scales the 32-bit
        // mantissa. Bit 7 of the first mantissa byte is the sign and is set for negative numbers.
        // When that bit is clear, adding 128 restores the implied leading 1; when it is set, it
        // already supplies that 1. Example: 82 20 00 00 00 gives +(160 << 24) * 2^-30 = 2.5, and
        // 81 80 00 00 00 gives -1.0.
        double number = (2 * (high < 128 ? 1 : 0) - 1) * 
            Math.pow(2, exponent - 160) *
            (((256 * (high + 128 * (high < 128 ? 1 : 0)) + second) * 256 + third) * 256 + low);
        if (exponent == 0) number = 0;  // the ZX81 keeps zero as five zero bytes
       
        buff.append('[').append(number);
        for (int i = 0; i < 5; i++) {
            buff.append(',').append(Integer.toString(content[pos++] & 0xff));
        }
        buff.append(']');
        
        return pos;
    }
    
    
    /**
     * Parse array variable.
     * @param content data.
     * @param start offset to start at.
     * @param len length of variable space.
     * @param buff buffer to read to.
     * @param number whether to treat as number array, if false string array.
     * @param wrap whether to wrap output lines into programmer-friendly format.
     */
    public static void getArray(byte[] content, int start, int len, StringBuffer buff, boolean number, boolean wrap) {
        
        try {
            int totalSize = 1;
            int pos = start;
            int numDims = content[pos++] & 0xff;
            if (DEBUG) {
                System.out.println("Array number of dimensions " + numDims);
            }
            int[] dims = new int[numDims];
            for (int i = 0; i < numDims; i++) {
                // Each dimension size is 2 bytes, little-endian.
                dims[i] = (content[pos++] & 0xff) + ((content[pos++] & 0xff) << 8);
                if (DEBUG) {
                    System.out.println("Array dimension " + i + " size = " + dims[i] + " at byte " + (pos - 2));
                }
                
                // Every element takes at least one byte, so an element count above len means a
                // corrupt header. The exception is caught below and the data is shown as raw text.
                totalSize *= dims[i];
                if (totalSize > len) {
                    throw new IllegalArgumentException("Error: total array size > length");
                }
            }

            getArray(content, pos, buff, dims, 0, number);
        }
        catch (RuntimeException exc) {
            if (DEBUG) {
                System.out.println("   Failed to parse array: " + exc);
                exc.printStackTrace();
            }
            
            // Optimistic parse failed - put in error object and include all remaining data.
            int pos = start;
            int lastWrap = pos;
            // Clears everything already in buff, not only partial array output; getVariables
            // passes a fresh buffer for each variable.
            buff.setLength(0);
            while (pos < start + len) {
                buff.append(ZX81Translate.translateZX81ToASCII(content[pos++] & 0xff));
                if (wrap && pos - lastWrap > LINE_WRAP) {
                    buff.append('\n');
                    lastWrap = pos;
                }
            }
        }
    }
    
    
    /**
     * Parse array variable, iterate over child elements.
     * @param content data.
     * @param pos offset to start at.
     * @param buff buffer to read to.
     * @param dims array dimensions.
     * @param dim current dimension index.
     * @param number whether to treat as number array, if false string array.
     */
    public static void getArray(byte[] content, int pos, StringBuffer buff, int[] dims, int dim, boolean number) {
        
        buff.append('{');
        
        // The innermost dimension of a string array is printed as one quoted string without
        // commas. A 2 x 3 array holding ABCDEF gives {{"ABC"},{"DEF"}}.
        boolean lastChars = dim == dims.length - 1 && (!number);
        if (lastChars) {
            buff.append('"');
        }
        // Elements are stored with the last index varying fastest, which is the order this
        // recursion reads them.
        for (int i = 0; i < dims[dim]; i++) {
            if (dim == dims.length - 1) {
                if (number) {
                    pos = getNumber(content, pos, buff);
                }
                else {            
                    buff.append(ZX81Translate.translateZX81ToASCII(content[pos++]));
                }
            }
            else {
                getArray(content, pos, buff, dims, dim + 1, number);
                // Skip over the sub-array just read.
                int subSize = number ? 5 : 1;
                for (int d = dim + 1; d < dims.length; d++) {
                    subSize *= dims[d];
                }
                pos += subSize;
            }
            if (i < dims[dim] - 1 && (!lastChars)) {
                buff.append(',');
            }        
        }
        if (lastChars) {
            buff.append('"');
        }
        
        buff.append('}');
    }
    
    
    public static int comparePrograms(byte[] prog1, byte[] prog2, boolean checkVariables, int allowableDifference) {
        
        // Variables are compared as raw bytes through getVariableMemory, not as formatted text.
        List lines1 = getProgramLines(prog1);
        List lines2 = getProgramLines(prog2);
        
        Map vars1 = null;
        Map vars2 = null;
        if (checkVariables) {
            vars1 = getVariableMemory(prog1);
            vars2 = getVariableMemory(prog2);
        }
        return comparePrograms(lines1, vars1, lines2, vars2, checkVariables, allowableDifference);
    }
    
    
    /**
     * Returns a guestimate of number of bytes difference between two programs.
     * @param lines1 BASIC line data from program 1.
     * @param vars1 variables from program 1.
     * @param lines2 BASIC line data from program 2.
     * @param vars2 variables from program 2.
     * @param checkVariables whether to compare variables as well as program.
     * @param allowableDifference return when this much difference has been found.
     * @return difference.
     */
    public static int comparePrograms(List lines1, Map vars1, List lines2, Map vars2, 
                                      boolean checkVariables, int allowableDifference) {
        
        int difference = 0;
        // Both passes stop once the limit is reached. The result is exact only below
        // allowableDifference; at or above it, it means only "at least this far apart".
        for (int i = 0; i < lines1.size() && difference < allowableDifference; i++) {
            Object[] entry = (Object[]) lines1.get(i);
            Integer lineNumber = (Integer) entry[0];                
            byte[] line1 = (byte[]) entry[1];
            
            // Find line number in second program.
            byte[] line2 = null;
            // Linear search: if a line number appears twice, the first entry wins.
            for (int j = 0; j < lines2.size(); j++) {
                Object[] e = (Object[]) lines2.get(j);
                Integer el = (Integer) e[0];
                if (el.equals(lineNumber)) {
                    line2 = (byte[]) e[1];
                    break;
                }
            }
            if (line2 == null) {
                difference += line1.length;  // Not in program 2.
                if (DEBUG) {
                    System.out.println("ddd Line " + lineNumber + " not in prog2 difference = " + line1.length + " total " + difference);
                }
                continue;
            }
            int olddiff = difference;
            difference += Distance.getDistance(line1, line2, allowableDifference);
            if (DEBUG && difference > olddiff) {
                System.out.println("ddd Line " + lineNumber + " difference = " + (difference - olddiff) + " total " + difference);
            }
        }
        // This pass only adds lines missing from program 1, since shared lines were measured in
        // the first pass.
        for (int i = 0; i < lines2.size() && difference < allowableDifference; i++) {
            Object[] entry = (Object[]) lines2.get(i);
            Integer lineNumber = (Integer) entry[0];                
            byte[] line2 = (byte[]) entry[1];
            
            // Find line number in first program.
            byte[] line1 = null;
            for (int j = 0; j < lines1.size(); j++) {
                Object[] e = (Object[]) lines1.get(j);
                Integer el = (Integer) e[0];
                if (el.equals(lineNumber)) {
                    line1 = (byte[]) e[1];
                    break;
                }
            }
            if (line1 == null) {
                difference += line2.length;  // Not in program 1.
                if (DEBUG) {
                    System.out.println("ddd Line " + lineNumber + " not in prog1 difference = " + line2.length + " total " + difference);
                }
            }
        }
        
        // Variables are compared only while the limit has not been reached.
        if (checkVariables && difference < allowableDifference) {
            int varsDiff = compareVariables(vars1, vars2, allowableDifference);
            difference += varsDiff;
            if (DEBUG) {
                System.out.println("ddd Vars difference = " + varsDiff + " total " + difference);
            }
        }
        
        return difference;
    }
    
    
    /**
     * Compare two programs' variables for similarity.
     * @param vars1 variables from program 1.
     * @param vars2 variables from program 2.
     * @param allowableDifference return when this much difference has been found.
     */
    private static int compareVariables(Map vars1, Map vars2, int allowableDifference) {
        
        int difference = 0;
        if (DEBUG) {
            System.out.println("Prog 1 has " + vars1.size() + " vars; prog 2 has " + vars2.size());
        }
        // If either program has no variables, variables add nothing to the difference.
        if (vars1.size() == 0 || vars2.size() == 0) {
            return 0;
        }
        Iterator i = vars1.entrySet().iterator();
        while (i.hasNext() && difference < allowableDifference) {
            Map.Entry entry = (Map.Entry) i.next();
            String varName = (String) entry.getKey();
            byte[] varValue1 = (byte[]) entry.getValue();
            
            // Find var name in second program.
            byte[] varValue2 = (byte[]) vars2.get(varName);
            if (varValue2 == null) {
                // A missing variable costs its value length plus its name length.
                difference += varValue1.length + varName.length();  // Not in program 2.
                if (DEBUG) {
                    System.out.println("ddd Variable " + varName + " not in prog2 difference = " + (varValue1.length + varName.length()) + " total " + difference);
                }
                continue;
            }

            int olddiff = difference;
            if (DEBUG) {
                System.out.println("ddd Variable " + varName + " difference in length = " + (Math.abs(varValue1.length - varValue2.length)));
            }
            difference += Distance.getDistance(varValue1, varValue2, allowableDifference);
            if (DEBUG && difference > olddiff) {
                System.out.println("ddd Variable " + varName + " difference = " + (difference - olddiff) + " total " + difference);
            }
        }
        i = vars2.entrySet().iterator();
        while (i.hasNext() && difference < allowableDifference) {
            Map.Entry entry = (Map.Entry) i.next();
            String varName = (String) entry.getKey();
            byte[] varValue2 = (byte[]) entry.getValue();
            
            // Find var name in first program.
            byte[] varValue1 = (byte[]) vars1.get(varName);
            if (varValue1 == null) {
                difference += varValue2.length + varName.length();  // Not in program 1.
                if (DEBUG) {
                    System.out.println("ddd Variable " + varName + " not in prog1 difference = " + (varValue2.length + varName.length()) + " total " + difference);
                }
            }
        }
        return difference;
    }
    
    
    /***
     * Get BASIC program in byte code form.
     * @param memory memory.
     * @return program lines, each as {line number, line bytes}.
     */
    public static List getProgramLines(byte[] memory) {
        int start = 0x74;
        // Program ends at D_FILE, or at VARS if that is not available.
        int end = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.D_FILE, 2);
        // A negative offset means the value is unavailable. If VARS is negative too,
        // getProgramLines reads nothing and returns an empty list.
        if (end < 0) {
            end = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.VARS, 2);
        }
        return getProgramLines(memory, start, end);
    }
    
    
    /***
     * Get BASIC program in byte code form.
     * @param memory memory.
     * @param offset offset to start at.
     * @param programEnd offset to end at.
     * @return program lines, each as {line number, line bytes}.
     */
    public static List getProgramLines(byte[] memory, int offset, int programEnd) {
        
        List result = new ArrayList();
        
        int pos = offset;
        int end = programEnd;
        if (end > memory.length) {
            end = memory.length;
        }
        
        int maxLineNumber = -1;
        
        while (pos < end - 3) {
            int lineNumber = ((memory[pos++] & 0xff) << 8)  + (memory[pos++] & 0xff);
            int lineLength = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
            // A line that runs past end is kept, truncated to the data that remains.
            if (lineLength > end - pos) {
                lineLength = end - pos;
            }

            // Out-of-order numbers only cause a warning; lines stay in the order found.
            if (lineNumber <= maxLineNumber) {
                System.out.println("Warning: Line number " + lineNumber + " at offset " + (pos-4) + " out of sequence, should be > " + maxLineNumber);
            }
            maxLineNumber = lineNumber;
            
            // Zero-length entries are dropped and only their 4 header bytes are skipped.
            if (lineLength > 0) {
                
                // Check for possible hanging newline character, which
                // might be dropped and/or ignored.
                if (memory[pos + lineLength - 1] != ZX81Translate.NEWLINE && pos + lineLength < memory.length) {
                    if (memory[pos + lineLength] == ZX81Translate.NEWLINE) {
                        System.out.println("Warning: Line number " + lineNumber + " has extra character before new line");
                        lineLength++;
                    }
                }
                
                byte[] line = new byte[lineLength];
                System.arraycopy(memory, pos, line, 0, lineLength);
                // Each entry is {Integer line number, byte[] body}, the shape that
                // dumpProgramLines and comparePrograms cast to.
                result.add(new Object[] {new Integer(lineNumber), line});
                pos += lineLength;
            }
        }
        
        return result;
    }
    
    
    /***
     * Get variables from memory.
     * @param memory memory.
     * @return variable names mapped to their values as text.
     */
    public static Map getVariables(byte[] memory) {
        
        // Variables run from VARS to E_LINE.
        int varsStart = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.VARS, 2);
        int varsEnd = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.E_LINE, 2);
        
        return getVariables(memory, varsStart, varsEnd, false);
    }

    
    /***
     * Get variables from memory.
     * @param memory data.
     * @param start offset to start at.
     * @param end offset to end at.
     * @param wrap whether to wrap lines into programmer-friendly format.
     * @return variable names mapped to their values as text.
     */
    public static Map getVariables(byte[] memory, int start, int end, boolean wrap) {
        
        if (DEBUG) {
            System.out.println("Getting variables from " + start + " to " + end);
        }
        
        Map result = new TreeMap();
        
        int pos = start;
        
        if (end > memory.length) {
            end = memory.length;
        }
                    
        try {
            // Optimistic - parse variables.
            while (pos < end - 1) {
                // The top three bits give the variable type and the low bits give the first
                // letter. Types 2, 4 and 6 have bit 5 clear, so 32 is added below to reach the
                // same letter code that types 3, 5 and 7 keep from bit 5. For example, 0x46 (type
                // 2) and 0x66 (type 3) both give 0x26.
                int varType = (memory[pos] & 0xff) >> 5;
                char varNameFirst = (char) (memory[pos++] & 0x3f);
    
                StringBuffer varName = new StringBuffer();
                StringBuffer varValue = new StringBuffer();
                
                if (DEBUG) {
                    System.out.println("   Variable type: " + varType);
                }
                
                int lastWrap = pos;
                switch (varType) {
                    case 2: // st$
                        varNameFirst += 32;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst)).append('$');
                        
                        varValue.append('"');
                        
                        // 2-byte little-endian length, not checked against end. Reading past the
                        // array throws and drops into the fallback below.
                        int len = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        for (int i = 0; i < len; i++) {
                            varValue.append(ZX81Translate.translateZX81ToASCII(memory[pos++]));
                            if (wrap && pos - lastWrap > LINE_WRAP) {
                                varValue.append('\n');
                                lastWrap = pos;
                            }
                        }
                        
                        varValue.append('"');
                        break;

                    case 3: // num
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        
                        pos = getNumber(memory, pos, varValue);
                        break;
            
                    case 4: // str()
                        varNameFirst += 32;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));

                        int totalLen = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        if (DEBUG) {
                            System.out.println("Array name '" + varName.toString() + "' total length " + totalLen);            
                        }
                        // A number array longer than the remaining data raises the exception that
                        // sends parsing to the fallback.
                        if (pos + totalLen > end) {
                            throw new IllegalArgumentException("Error: array length too long: " + totalLen);
                        }                        
                        
                        // getArray handles its own parse failures, so a bad array becomes raw text
                        // under its own name and parsing resumes after totalLen bytes.
                        getArray(memory, pos, totalLen, varValue, true, wrap);
                        pos += totalLen;
                        break;
            
                    case 5: // num (multi-letter variable name)
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        
                        char varNameNext;
                        // Further name bytes follow, and the last one has bit 7 set. Bit 7 is
                        // masked off before translation.
                        do {
                            varNameNext = (char) (memory[pos] & 0x7f);
                            varName.append(ZX81Translate.translateZX81ToASCII(varNameNext));
                        } while ((memory[pos++] & 0x80) == 0);
                        pos = getNumber(memory, pos, varValue);
                        break;
                                        
                    case 6: // st$()
                        varNameFirst += 32;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst)).append('$');
                        
                        totalLen = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        getArray(memory, pos, totalLen, varValue, false, wrap);
                        pos += totalLen;
                        break;
            
                    // The FOR entry is value, limit and step (5 bytes each) plus a 2-byte
                    // little-endian loop line: 3*5 + 2 = 17 bytes.
                    case 7: // for
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        
                        pos = getNumber(memory, pos, varValue);
                        varValue.append(" TO ");
                        pos = getNumber(memory, pos, varValue);
                        varValue.append(" STEP ");
                        pos = getNumber(memory, pos, varValue);
                        varValue.append(" LOOPLINE ");
                        int loop = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        varValue.append(Integer.toString(loop));
                        break;
                    
                    default:
                        throw new IllegalArgumentException("Error: variable type: " + varType);
                }
                
                if (DEBUG) {
                    System.out.println("Variable name '" + varName.toString() + "' value '" + varValue.toString() + "'");
                }
                // TreeMap keeps the names sorted, and a repeated name keeps only the last value.
                result.put(varName.toString(), varValue.toString());
            }
        }
        catch (RuntimeException exc) {
            if (DEBUG) {
                System.out.println("   Failed to parse variables: " + exc);
                exc.printStackTrace();
            }
            
            // Optimistic parse failed - put in error string and include all remaining data.
            
            StringBuffer buff = new StringBuffer();
            
            // The fallback re-reads from start, so "!" holds the whole area. Variables already
            // parsed stay in the map as well.
            pos = start;
            int lastWrap = pos;
            while (pos < end) {
                buff.append(ZX81Translate.translateZX81ToASCII(memory[pos++] & 0xff));
                if (wrap && pos - lastWrap > LINE_WRAP) {
                    buff.append('\n');
                    lastWrap = pos;
                }
            }
            
            result.put("!", buff.toString());
        }
        
        return result;
 
    }
    
    
    /***
     * Get variables from memory.
     * @param memory memory.
     * @return variables.
     */
    public static Map getVariableMemory(byte[] memory) {
        
        // Variables run from VARS to E_LINE.
        int varsStart = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.VARS, 2);
        int varsEnd = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.E_LINE, 2);
        
        return getVariableMemory(memory, varsStart, varsEnd);
    }

    
    /***
     * Get variables from memory.
     * @param memory data.
     * @param start offset to start at.
     * @param end offset to end at.
     * @return variables.
     */
    public static Map getVariableMemory(byte[] memory, int start, int end) {
        
        if (DEBUG) {
            System.out.println("Getting variable memory from " + start + " to " + end);
        }
        
        Map result = new TreeMap();
        
        int pos = start;
        
        if (end > memory.length) {
            end = memory.length;
        }
        
        try {
            // Optimistic - parse variables.
            
            while (pos < end - 1) {
                int varType = (memory[pos] & 0xff) >> 5;
                char varNameFirst = (char) (memory[pos++] & 0x3f);
    
                StringBuffer varName = new StringBuffer();
                byte[] value = null;
                
                if (DEBUG) {
                    System.out.println("   Variable type: " + varType);
                }
                
                switch (varType) {
                    case 2: // st$
                        varNameFirst += 32;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst)).append('$');
                        
                        int len = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        value = new byte[len];
                        System.arraycopy(memory, pos, value, 0, len);
                        pos += len;
                        break;

                    case 3: // num
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        value = new byte[5];
                        System.arraycopy(memory, pos, value, 0, 5);
                        pos += 5;
                        break;
            
                    case 4: // str()
                        varNameFirst += 32;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));

                        int totalLen = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        value = new byte[totalLen];
                        System.arraycopy(memory, pos, value, 0, totalLen);

                        pos += totalLen;
                        break;
            
                    case 5: // num (multi-letter variable name)
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        
                        char varNameNext;
                        do {
                            varNameNext = (char) (memory[pos] & 0x7f);
                            varName.append(ZX81Translate.translateZX81ToASCII(varNameNext));
                        } while ((memory[pos++] & 0x80) == 0);
                        value = new byte[5];
                        System.arraycopy(memory, pos, value, 0, 5);
                        pos += 5;
                        break;
                                        
                    case 6: // st$()
                        varNameFirst += 32;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst)).append('$');
                        
                        totalLen = (memory[pos++] & 0xff) + ((memory[pos++] & 0xff) << 8);
                        value = new byte[totalLen];
                        System.arraycopy(memory, pos, value, 0, totalLen);
                        pos += totalLen;
                        break;
            
                    case 7: // for
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        // Same 17 bytes as the FOR entry read in getVariables: three numbers and a
                        // loop line.
                        value = new byte[17];
                        System.arraycopy(memory, pos, value, 0, value.length);
                        pos += value.length;
                        break;
                    
                    default:
                        throw new IllegalArgumentException("Error: variable type: " + varType);
                }
                
                // Values here are raw bytes, which compareVariables casts to; getVariables holds
                // text instead.
                result.put(varName.toString(), value);
            }
        }
        catch (RuntimeException exc) {
            if (DEBUG) {
                System.out.println("   Failed to parse variables: " + exc);
                exc.printStackTrace();
            }
            
            // Optimistic parse failed - store all the variable data under "!".
            
            byte[] value = new byte[end - start];
            System.arraycopy(memory, start, value, 0, value.length);
            
            pos = end;            
            result.put("!", value);
        }
        
        return result;
 
    }
    
}
