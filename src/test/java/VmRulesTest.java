/*
 * Runs the script interpreter and the save-data attribute store on their own and checks each
 * against exact results. Every interpreter test builds a bytecode track with DataWriter.Track,
 * loads the written bytes into a fresh ScriptVm, runs it, and compares the live part of the
 * operand stack or memory with the values the rules imply. The SaveData tests call setters, then
 * read the values back, check counts, and round-trip the string map through a data stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The interpreter's rules and the attribute store, without the MIDlet. */
public class VmRulesTest {
    /**
     * Appends op 51, which every track here also ends with. step(-1) must then report true, so the
     * whole track has to run without blocking.
     */
    static ScriptVm run(DataWriter.Track t) throws Exception {
        ScriptVm vm = new ScriptVm();
        vm.load(new ByteArrayInputStream(t.op(51).write()));
        assertTrue(vm.step(-1));
        return vm;
    }

    /**
     * Copies only the first sp entries, so slots above the stack pointer that popped values left
     * behind are not compared.
     */
    static short[] stack(ScriptVm vm) {
        short[] s = new short[vm.sp];
        System.arraycopy(vm.stack, 0, s, 0, vm.sp);
        return s;
    }

    @Test
    public void arithmeticAndComparisonsTakeTheTopAsTheRightOperand() throws Exception {
        DataWriter.Track t = new DataWriter.Track();
        t.op(26, 7).op(26, 3).op(81); // 7 - 3
        t.op(26, 20).op(26, 6).op(83); // 20 / 6
        t.op(26, 20).op(26, 6).op(84); // 20 % 6
        t.op(26, 5).op(36); // -5
        t.op(26, 4).op(26, 9).op(80).op(26, 3).op(82); // (4 + 9) * 3
        // Both pairs push the same two numbers in opposite order and give 0 then 1, so the result
        // depends on which value is on top.
        t.op(26, 2).op(26, 5).op(12); // top 5 < 2
        t.op(26, 5).op(26, 2).op(12); // top 2 < 5
        t.op(26, 3).op(26, 3).op(10).op(26, 3).op(26, 4).op(11); // ==, !=
        t.op(90).op(91).op(17).op(90).op(91).op(18).op(90).op(19); // or, and, not
        // The operand 0xff02 yields 2 then -1: the low byte is pushed first, and each byte is
        // sign-extended.
        t.op(27, 0xff02); // two signed bytes, low first
        assertArrayEquals(new short[] {4, 3, 2, -5, 39, 0, 1, 1, 1, 1, 0, 1, 2, -1}, stack(run(t)));
    }

    @Test
    public void branchesAreRelativeJumpsAbsoluteAndCaseTablesMatchTheAccumulator() throws Exception {
        DataWriter.Track t = new DataWriter.Track();
        // Op 90 pushes 0 and op 91 pushes 1, as the logic line in the previous test shows. Op 43
        // consumes its value either way, because neither 0 nor 1 is left on the expected stack.
        t.op(90).branch(43, "a").op(26, 99).label("a"); // taken on 0
        t.op(91).branch(43, "b").op(26, 1).label("b"); // not taken
        // Op 1 sets the value the case table matches. The high byte of the op 92 operand, here 2,
        // is the skip taken when the low byte, 7, matches.
        t.op(1, 7).op(92, 2 << 8 | 7).op(26, 98).op(26, 2); // case 7 skips one
        t.op(26, 5).op(44, 2).op(26, 97).op(26, 3); // top kept, jump on nonzero
        // The argument is evaluated before op 41 is appended, so the target is measured from the
        // start of this jump. The expected stack shows it lands after the push of 96.
        t.op(41, t.code.size() + 2).op(26, 96).op(26, 4);
        assertArrayEquals(new short[] {1, 2, 5, 3, 4}, stack(run(t)));
    }

    @Test
    public void memoryLocalsFramesAndSubroutines() throws Exception {
        DataWriter.Track t = new DataWriter.Track();
        // Returns the address of the first of the two words 10 and 0. The test reaches the second
        // word as w + 1, so memory is addressed in words.
        int w = t.words(10, 0);
        t.op(26, w + 1).op(26, 42).op(62).op(21); // store 42 in the second word
        t.op(1, w).op(37).op(37).op(1, w + 1).op(38); // 10 + 2, 42 - 1
        t.op(72).op(74).op(26, 55).op(65, 0).op(95).op(63); // frame: local 0 is 55, 95 is its address
        t.op(34); // return drops the frame
        t.op(64, w).op(64, w + 1);
        // Only 77 from this line reaches the expected stack.
        t.op(66).op(40, 3).op(26, 77).op(51).op(67); // call: 67 returns two past 66
        assertArrayEquals(new short[] {12, 41, 77}, stack(run(t)));
    }

    @Test
    public void stringsPackTwoCharsAWordAndFormatFillsDAndS() throws Exception {
        DataWriter.Track t = new DataWriter.Track();
        int buf = t.words(new int[12]);
        int fmt = t.str("%s has %d, 5%x.");
        int who = t.str("Ann");
        t.call(1, buf, fmt, who, 42).op(51);
        ScriptVm vm = new ScriptVm();
        vm.load(new ByteArrayInputStream(t.write()));
        assertTrue(vm.runToEnd());
        assertEquals("Ann has 42, 5x.", vm.readString(buf)); // an unknown % pair drops the %
        // read hands back at most one byte per call, so load must keep reading until the whole
        // track is in.
        ScriptVm slow = new ScriptVm(); // from a stream that gives one byte a read
        slow.load(new java.io.FilterInputStream(new ByteArrayInputStream(t.write())) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals("Ann", slow.readString(who));
        // Characters pack two to a word, first character in the high byte, so "ab" becomes 0x6162.
        vm.writeString("abcd", buf);
        assertEquals(0x6162, vm.readWord(buf));
        assertEquals(0, vm.readWord(buf + 2)); // even length: a whole zero word ends it
        assertEquals("abcd", vm.readString(buf));
        vm.writeString("xyz", buf);
        // With an odd length, the last word holds 'z' in its high byte and the zero terminator in
        // its low byte.
        assertEquals(0x7a00, vm.readWord(buf + 1));
    }

    @Test
    public void hostCommandsBlockUntilCompletedAndReturnThroughPending() throws Exception {
        DataWriter.Track t = new DataWriter.Track();
        int a = t.str("same"), b = t.str("same"), n = t.str("42");
        t.call(3, a, b).op(33); // equal strings give 1
        t.call(5, n).op(33); // the number in a string
        // Command 74 leaves 5 and 6 on the stack while it is pending, and runToEnd returns false
        // instead of finishing.
        t.call(74, 5, 6).op(33); // blocks with its arguments on the stack
        t.op(26, 0).op(32, 1).op(30, 8).op(33).op(51); // a plain yield of command 8 reads slot 0
        ScriptVm vm = new ScriptVm();
        vm.load(new ByteArrayInputStream(t.write()));
        vm.slots[0] = 3;
        assertFalse(vm.runToEnd());
        assertTrue(vm.blocked);
        assertArrayEquals(new short[] {1, 42, 5, 6}, stack(vm));
        assertFalse(vm.runToEnd()); // stays blocked
        // Completing the command removes its two arguments at once. The result 9 only appears when
        // the following op 33 runs.
        vm.completeStep(9);
        assertArrayEquals(new short[] {1, 42}, stack(vm));
        // The yield of command 8 does not block, and op 33 then pushes slots[0], which is 3.
        assertTrue(vm.runToEnd());
        assertArrayEquals(new short[] {1, 42, 9, 3}, stack(vm));
    }

    @Test
    public void valuesFlagsAndNamesPerRecord() {
        SaveData d = new SaveData();
        assertEquals(0, d.getValue(3, 12));
        // Writing key 12 a second time overwrites the value, so the record holds two pairs, not
        // three.
        d.setValue(3, (short) 12, (short) 5);
        d.setValue(3, (short) 13, (short) 6);
        d.setValue(3, (short) 12, (short) 7);
        assertEquals(7, d.getValue(3, 12));
        assertEquals(2, d.records[3].pairCount);
        // Setting bits 2 and 0 and then clearing bit 2 leaves the stored value at 1.
        d.setFlag(4, 20, 2, 1);
        d.setFlag(4, 20, 0, 1);
        d.setFlag(4, 20, 2, 0);
        assertEquals(1, d.getValue(4, 20));
        assertEquals(1, d.getFlag(4, 20, 0));
        assertEquals(0, d.getFlag(4, 20, 2));
        d.setName(9, "Sam");
        assertEquals(9, d.indexOfName("Sam"));
        assertEquals(-1, d.indexOfName("Kim"));
        d.resetRecords();
        assertEquals(null, d.getName(9));
    }

    @Test
    public void cellsAppendCountAndRemove() {
        SaveData d = new SaveData();
        d.setCell(1, 700, (short) 5);
        d.setCell(1, 700, (short) 9);
        d.setCell(1, 700, (short) 4);
        assertEquals(3, d.getCellCount(1, 700));
        // Removing column 0 shifts the later cells left, so 9 and 4 move to columns 0 and 1.
        d.removeCell(1, 700, 0);
        assertEquals(2, d.getCellCount(1, 700));
        assertEquals(9, d.getCellValue(1, 700, 0));
        assertEquals(4, d.getCellValue(1, 700, 1));
        // Writing column 7 of an empty row gives a count of 8, and the gap columns read 0.
        d.setCellValue(1, 635, 7, (short) 3); // a new row counts up to its highest column
        assertEquals(8, d.getCellCount(1, 635));
        assertEquals(0, d.getCellValue(1, 635, 6));
        assertEquals(0, d.getCellCount(2, 635));
        for (int col = 0; col < 24; col++) d.setCellValue(2, 700, col, (short) (col + 1)); // a full row
        // In a full 24-column row the shift still runs to the end: column 22 ends up with the last
        // value, 24.
        d.removeCell(2, 700, 0);
        assertEquals(23, d.getCellValue(2, 700, 21));
        assertEquals(24, d.getCellValue(2, 700, 22));
    }

    @Test
    public void theStringMapGrowsByTenAndSurvivesWriteAndRead() throws Exception {
        SaveData d = new SaveData();
        // After 11 entries the capacity reads 20.
        for (int i = 0; i < 11; i++) d.putString("k" + i, "v" + i);
        assertEquals(20, d.capacity);
        d.putString("k3", "new");
        assertEquals(11, d.count);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        d.writeStrings(new DataOutputStream(out));
        SaveData e = new SaveData();
        e.readStrings(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals("new", e.getString("k3"));
        assertEquals("v10", e.getString("k10"));
        assertEquals("", e.getString("none"));
        // Bytes too few to hold the entries they announce leave count at 0, and readStrings does
        // not throw.
        e.readStrings(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 5})));
        assertEquals(0, e.count);
    }
}
