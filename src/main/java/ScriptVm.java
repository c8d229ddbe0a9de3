/*
 * Loads a compiled script into an opcode array, a parallel operand array and a byte array of
 * static data words, then interprets it on a stack of short words. step runs instructions until a
 * yield, a suspend or a stop, or until its count runs out. runToEnd drives step and hands each
 * yield to dispatchCommand, which reads the command's arguments from the top of the stack through
 * peekArg, calls into host and context, and pops the arguments again in completeStep. Static data
 * and the stack share one word address space through readWord and writeWord, so script strings and
 * locals are reached by the same kind of address. load must run before step, and bind must run
 * before any command that touches context or host.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Stack-based bytecode VM for scene and dialogue scripts. Each instruction is
// one opcode byte, followed by a 16-bit operand for some opcodes, and runs
// against a word-addressed data stack with a base pointer for locals. The host
// game state is reached through the attached SaveData and MapScreen objects.

public final class ScriptVm {

    /**
     * Text that command 7 writes, packed, to the address given by its first argument; reset
     * empties it.
     */
    public String text = new String();
    /**
     * Values read by command 8, indexed by its first argument.
     */
    public short[] slots = new short[10];
    /**
     * Number of arguments of the command being dispatched, copied from pending. peekArg and
     * completeStep both rely on it, so it must match the count the script pushed.
     */
    public short argCount;
    /**
     * Identifier of the running script, where -1 means none. reset uses it to evict a cached
     * entry, and createObject tags each new dialog with it.
     */
    public short currentId;
    /**
     * Set by commands that must wait for the host, such as most dialogs. While it is set, runToEnd
     * returns false without running, and the command's arguments stay on the stack until
     * completeStep.
     */
    public boolean blocked;
    /**
     * Set only by command 76 once it has queued a track. runToEnd then refuses to run until
     * completeStep or reset clears it.
     */
    public boolean finished;

    public MapScreen context;
    public SaveData host;

    public byte[] opcodes;      // instruction stream
    public short[] constants;   // per-instruction operands
    public byte[] data;         // static data words
    public short pc;            // program counter
    public short sp;            // data stack pointer
    public short bp;            // base pointer
    /**
     * Holds the argument count for the next command before dispatch, set by opcodes 31 and 32.
     * After dispatch it holds the command's result, which opcode 33 pushes.
     */
    public short pending;
    public short acc;           // accumulator register
    /**
     * Second register, loaded by opcode 4 and pushed by opcode 8.
     */
    public short temp;
    public short[] stack;       // data stack

    public short staticWords; // word count of the static data region
    public short yieldCommand; // command id requested by the last yield

    public byte state = 2;  // 1=yield 2=running 3=suspended 4=stopped

    /**
     * A 1024-word stack is allocated up front, and an argCount of -1 marks that no command has
     * been dispatched yet.
     */
    public ScriptVm() {
        allocStack(1024);
        argCount = -1;
    }

    /**
     * Both references must be set before a script reaches commands that use context or host, which
     * covers most of dispatchCommand.
     */
    public final void bind(MapScreen context, SaveData host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Restarts execution at instruction 0 with an empty stack while keeping the loaded program.
     * The cache entry is evicted before currentId is cleared, because findCached needs the old id.
     */
    public final void reset() {
        resetCounters();
        int cached;
        if (currentId >= 0 && context != null && (cached = context.findCached(currentId, -1)) != -1) {
            context.evictCache(cached);
        }
        currentId = -1;
        text = "";
        blocked = false;
        finished = false;
    }

    /**
     * Truncates the value to 16 bits, so a large int result wraps. completeStep routes every
     * command result through here.
     */
    public final void setPending(int value) {
        pending = (short) value;
    }

    /**
     * Runs until step returns true, normally at a stop, or until a command leaves the VM blocked
     * or finished, in which case it returns false. A suspend (opcode 50) only returns from step;
     * the loop then calls step again, which carries on from the next instruction.
     */
    public final boolean runToEnd() {
        if (blocked || finished) {
            return false;
        }
        while (true) {
            if (step(-1)) {
                return true;
            }
            // State 1 means the last instruction was opcode 30 or 31, which has already moved pc
            // past itself.
            if (state == 1) {
                dispatchCommand(yieldCommand);
                if (finished || blocked) {
                    return false;
                }
            }
        }
    }

    /**
     * Finishes a command: its result becomes pending, its arguments are popped, and the VM goes
     * back to running unless a stop (state 4) was requested. Hosts call this to release a blocked
     * command. For example, with sp at 10 and argCount 3, sp drops to 7.
     */
    public final void completeStep(int value) {
        setPending(value);
        sp -= argCount;
        blocked = false;
        finished = false;
        if (state != 4) {
            state = 2;
        }
    }

    /**
     * Reads the string whose word address is the index-th command argument.
     */
    public final String stringArg(int index) {
        return readString(peekArg(index));
    }

    /**
     * Runs host command id with the arguments the script pushed and returns the result cut to a
     * short. Integer.MIN_VALUE marks a command with no result; cast to short it is 0, so
     * completeStep then leaves 0 in pending. Unknown ids do nothing but still pop their arguments.
     */
    public final int dispatchCommand(int id) {
        // The count pushed before the yield becomes argCount, and pending stays at -1 until
        // completeStep stores the result in it.
        argCount = pending;
        pending = -1;
        GameController game = GameController.game;
        // Most commands take their first argument from here. Every argument is a 16-bit value, and
        // string arguments are word addresses.
        short arg = peekArg(1);
        int result = Integer.MIN_VALUE;
        switch (id) {
            case 1:
                formatString();
                break;
            case 3:
                result = stringsEqual();
                break;
            case 4:
                concatStrings();
                break;
            case 5:
                result = parseIntArg();
                break;
            case 6:
                result = GameController.randomInt() % arg;
                break;
            case 7:
                writeString(text, arg);
                break;
            case 8:
                result = slots[arg];
                break;
            case 9:
                game.requestedSound = arg;
                game.pendingSound = -1;
                break;
            case 11:
                context.addRegion(arg, peekArg(2), peekArg(3));
                break;
            case 12:
                // The commands that call createObject differ only in the dialog kind. Those that
                // assign its return value hand the new layerId to the script as the result.
                createObject((byte) 11);
                break;
            case 13:
                result = createObject((byte) 20);
                break;
            case 14:
                context.findLayer(DialogScene.WIDGET_ENTITY).setScene(arg, peekArg(2), peekArg(3), peekArg(4));
                break;
            case 15:
                context.findLayer(DialogScene.WIDGET_ENTITY).setTitle(stringArg(1));
                break;
            case 16:
                context.findLayer(DialogScene.WIDGET_ENTITY).setText(stringArg(1));
                break;
            case 17:
                context.findLayer(DialogScene.WIDGET_ENTITY).setIds(arg, peekArg(2));
                break;
            case 18:
                context.findLayer(DialogScene.WIDGET_ENTITY).close();
                break;
            case 19:
                createObject((byte) 14);
                break;
            case 20:
                createObject((byte) 13);
                break;
            case 21:
                createObject((byte) 12);
                break;
            case 27:
                result = createObject((byte) 5);
                break;
            case 28:
                result = createObject((byte) 7);
                break;
            case 29:
                createObject((byte) 10);
                break;
            case 30:
                result = createObject((byte) 4);
                break;
            case 31:
                context.findLayer(DialogScene.WIDGET_CHOICE).advance(arg);
                break;
            case 32:
                context.findLayer(DialogScene.WIDGET_CHOICE).setCountdown(arg);
                break;
            case 49:
                // Both string stores, 49 and 52, set game.dirty; the numeric stores below do not.
                host.putString("$USR", stringArg(1));
                game.dirty = true;
                break;
            case 50:
                host.setValue(0, peekArg(1), peekArg(2));
                break;
            case 51:
                result = host.getValue(0, peekArg(1));
                break;
            case 52:
                host.putString(stringArg(1), stringArg(2));
                game.dirty = true;
                break;
            case 53:
                writeString(host.getString(stringArg(1)), peekArg(2));
                break;
            case 55:
                host.setName(arg, stringArg(2));
                break;
            case 56:
                host.setFlag(arg, peekArg(2), peekArg(3), peekArg(4));
                break;
            case 57:
                result = host.getFlag(arg, peekArg(2), peekArg(3));
                break;
            case 58:
                host.setCell(arg, peekArg(2), peekArg(3));
                break;
            case 59:
                result = host.getCellCount(arg, peekArg(2));
                break;
            case 60:
                host.setValue(0, peekArg(1), peekArg(2));
                break;
            case 61:
                result = host.getValue(0, peekArg(1));
                break;
            case 62:
                host.setCell(arg, peekArg(2), peekArg(3));
                break;
            case 63:
                result = host.getCellValue(arg, peekArg(2), peekArg(3));
                break;
            case 64:
                host.setCellValue(arg, peekArg(2), peekArg(3), peekArg(4));
                break;
            case 65:
                result = host.getCellCount(arg, peekArg(2));
                break;
            case 66:
                host.removeCell(arg, peekArg(2), peekArg(3));
                break;
            case 67:
                result = host.indexOfName(stringArg(1));
                break;
            case 68:
                writeString(host.getName(arg), peekArg(2));
                break;
            case 70:
                context.active = true;
                // State 4 makes every later step call return true immediately until resetCounters
                // or load, so runToEnd ends with true.
                state = 4;
                break;
            case 71:
                host.setName(arg, stringArg(2));
                break;
            case 72:
                DialogScene dialog;
                if ((dialog = context.findLayer(DialogScene.WIDGET_ENTITY)) != null) {
                    dialog.setEntity(arg, stringArg(2), peekArg(3));
                    // The command blocks only when the entity dialog exists; otherwise it
                    // completes at once with no result.
                    blocked = true;
                }
                break;
            case 74:
                // The command blocks with no result, so the shared completion is skipped and the
                // arguments stay on the stack until the host calls completeStep.
                blocked = true;
                break;
            case 76:
                long now;
                // Readiness is checked only when more than 5000 ms have passed since
                // game.startTimeMs. If the game is not ready, its state is set to 4 and modal 5 is
                // opened; the timer restarts either way.
                if ((now = System.currentTimeMillis()) - context.game.startTimeMs > 5000L) {
                    if (!context.game.isReady(false)) {
                        context.game.setState((byte) 4);
                        context.game.openModal((short) 5);
                    }
                    context.game.startTimeMs = now;
                }
                context.queueTrack(arg);
                // finished is set after completeStep because completeStep clears it, and the early
                // return skips the shared completion below.
                completeStep(1);
                finished = true;
                return 1;
            case 77:
                createObject((byte) 2);
                break;
            case 78:
                createObject((byte) 1);
                break;
            case 80:
                result = 0;
                break;
        }
        // Completion is skipped only when a command blocked without producing a result; the host
        // must then call completeStep itself.
        if (!blocked || result != Integer.MIN_VALUE) {
            completeStep(result);
        }
        return (short) result;
    }

    /**
     * Builds a dialog of the given kind from the command arguments, pushes it as a layer and
     * returns its layerId. Kinds that set blocked hold the script until the host completes the step.
     */
    private final int createObject(byte kind) {
        // Each kind reads its own arguments. Kinds 1, 2, 10, 11, 12, 13 and 14 set blocked, while
        // kinds 4, 5, 7 and 20 let the script continue at once.
        DialogScene dialog = new DialogScene(GameController.game.font);
        switch (kind) {
            case 1:
                dialog.setTextPanel(stringArg(1), stringArg(2));
                blocked = true;
                break;
            case 2:
                dialog.setPortrait(stringArg(1), peekArg(2), peekArg(3));
                blocked = true;
                break;
            case 4:
                dialog.setTimedChoices(stringArg(1), stringArg(2), peekArg(3));
                break;
            case 5:
                // Copies count words starting at word address start, which may lie in static data
                // or on the stack. For example, count 3 and start 40 read words 40, 41 and 42.
                short count = peekArg(1);
                short start = peekArg(2);
                short[] values = new short[count];
                for (int i = 0; i < count; i++) {
                    values[i] = readWord(i + start);
                }
                dialog.setFacePanel(count, values);
                break;
            case 7:
                dialog.setChoiceMenu(false, stringArg(1), stringArg(2));
                break;
            case 10:
                dialog.startTextEntry(12);
                dialog.initTextEntry(stringArg(1), stringArg(2));
                blocked = true;
                break;
            case 11:
                dialog.setPrompt(stringArg(1), stringArg(2));
                blocked = true;
                break;
            case 12:
                dialog.setSlide(peekArg(1), peekArg(2), peekArg(3), this, peekArg(4), peekArg(5), peekArg(6));
                dialog.resetAll();
                blocked = true;
                break;
            case 13:
                dialog.setBounce(peekArg(1), peekArg(2), peekArg(3), this, peekArg(4), peekArg(5), peekArg(6), peekArg(7));
                dialog.resetAll();
                blocked = true;
                break;
            case 14:
                dialog.setOrbit(peekArg(1), peekArg(2), peekArg(3), peekArg(4), this, peekArg(5), peekArg(6));
                dialog.resetAll();
                blocked = true;
                break;
            case 20:
                dialog.initEntityDialog(host, context.game.font);
                dialog.setScene((short) -1, peekArg(1), peekArg(2), (short) -1);
                break;
        }
        // Every kind gets the next sequence number from context and the running script's id before
        // being pushed, including a kind with no case, whose dialog stays unconfigured.
        dialog.setIds(context.nextSeq(), currentId);
        context.pushLayer(dialog);
        return dialog.layerId;
    }

    /**
     * Expands the format string at argument 2's address and writes the result to argument 1's
     * address. %d inserts the next argument as a number and %s the string at the next argument's
     * address, taking arguments from 3 onward. For the format "n=%d" with argument 3 equal to 5,
     * the result is "n=5". An empty format writes nothing.
     */
    public final void formatString() {
        short dest = peekArg(1);
        String format;
        if ((format = stringArg(2)).length() == 0) {
            return;
        }
        String result = "";
        // Starts at 2 so that the first placeholder reads argument 3.
        int argIndex = 2;
        boolean copyLast = true;
        int last = format.length() - 1;
        for (int pos = 0; pos < last; pos++) {
            char ch = format.charAt(pos);
            char next = format.charAt(pos + 1);
            // A % followed by any other char is dropped, and that char is handled by the next
            // iteration as plain text, so "a%b" becomes "ab".
            if (ch == '%') {
                // The last char is appended after the loop unless a %d or %s pair ends the format.
                copyLast = pos != last - 1 || next != 'd' && next != 's';
                switch (next) {
                    case 'd':
                        argIndex++;
                        result += peekArg(argIndex);
                        // Skips the placeholder letter.
                        pos++;
                        break;
                    case 's':
                        argIndex++;
                        result += stringArg(argIndex);
                        pos++;
                        break;
                }
                continue;
            }
            copyLast = true;
            result += format.charAt(pos);
        }
        // A % in the last position is never examined by the loop and is copied here, so "50%"
        // stays "50%".
        if (copyLast) {
            result += format.charAt(last);
        }
        writeString(result, dest);
    }

    /**
     * The arguments are the top argCount words, with argument 1 deepest. With sp 10 and argCount
     * 3, argument 1 is stack[7] and argument 3 is stack[9].
     */
    public final short peekArg(int index) {
        return stack[sp - argCount + index - 1];
    }

    public final int stringsEqual() {
        if (stringArg(1).equals(stringArg(2))) {
            return 1;
        }
        return 0;
    }

    /**
     * The result goes to the first string's own address, so argument 1 both supplies the left part
     * and receives the joined text, which takes more words after it.
     */
    public final void concatStrings() {
        writeString(stringArg(1) + stringArg(2), peekArg(1));
    }

    /**
     * A non-numeric string makes Integer.parseInt throw NumberFormatException, which propagates
     * out of dispatchCommand. A valid int is later cut to 16 bits by completeStep.
     */
    public final int parseIntArg() {
        return Integer.parseInt(stringArg(1));
    }

    /**
     * Replaces the stack outright, dropping all its contents.
     */
    public final void allocStack(int size) {
        stack = new short[size];
    }

    /**
     * Reads a header, the static data words and the instruction stream, big-endian as
     * DataInputStream defines. The three counts size three consecutive word regions; the first and
     * third are read from the stream, and the middle one stays zero-filled. Each opcode byte is
     * followed by a 16-bit operand only when hasOperand says so, and every other opcode keeps
     * operand 0.
     */
    public final void load(InputStream stream) throws IOException {
        state = 2;
        DataInputStream in = new DataInputStream(stream);
        // The leading int and byte are read only to skip past them.
        in.readInt();
        in.readByte();
        boolean hasExtra = in.readBoolean();
        short countA = in.readShort();
        short countB = in.readShort();
        short countC = in.readShort();
        short opCount = in.readShort();
        // The flag only adds one more skipped short to the header.
        if (hasExtra) {
            in.readShort();
        }
        staticWords = (short) (countA + countB + countC);
        opcodes = null;
        constants = null;
        data = null;
        opcodes = new byte[opCount];
        constants = new short[opCount];
        data = new byte[staticWords * 2];
        in.readFully(data, 0, countA * 2);
        // The third region begins after the first two: with countA 4 and countB 2, it starts at
        // byte 12.
        in.readFully(data, (countA + countB) * 2, countC * 2);
        for (int i = 0; i < opCount; i++) {
            byte opcode;
            int operand = hasOperand(opcode = in.readByte());
            opcodes[i] = opcode;
            if (operand == 1) {
                constants[i] = in.readShort();
            }
        }
    }

    /**
     * Loaded code, data, acc, temp and pending are left untouched.
     */
    public final void resetCounters() {
        pc = 0;
        sp = 0;
        bp = 0;
        state = 2;
    }

    /**
     * sp indexes the next free slot, so the top value is stack[sp - 1].
     */
    private void push(short value) {
        stack[sp] = value;
        sp++;
    }

    private void pushBool(boolean flag) {
        push(flag ? (short) 1 : 0);
    }

    private short pop() {
        short s = stack[sp - 1];
        sp--;
        return s;
    }

    /**
     * Executes up to count instructions, or without limit when count is negative. It returns false
     * when a yield (opcodes 30 and 31) or a suspend (opcode 50) hands control back with pc already
     * on the next instruction. It returns true on a stop (opcode 51), when the VM is already
     * stopped, or when the count is used up.
     */
    public final boolean step(int count) {
        if (state == 4) {
            return true;
        }
        if (count < 0) {
            count = Integer.MAX_VALUE;
        }
        while (count-- > 0) {
            // The operand and the top value are fetched before decoding; with an empty stack, top
            // is stack[0].
            short arg = constants[pc];
            short top = stack[sp];
            if (sp > 0) {
                top = stack[sp - 1];
            }
            // Any earlier yield or suspend state is cleared once execution resumes.
            state = 2;
            switch (opcodes[pc]) {
                case 1:
                    acc = arg;
                    break;
                case 3:
                    acc = pop();
                    break;
                case 4:
                    temp = pop();
                    break;
                case 5:
                    acc = top;
                    break;
                case 7:
                    push(acc);
                    break;
                case 8:
                    push(temp);
                    break;
                case 10:
                    short left = pop();
                    pushBool(pop() == left);
                    break;
                case 11:
                    pushBool(pop() != pop());
                    break;
                // Binary ops pop the top first, and Java evaluates the left operand first, so this
                // tests top < second. For example, pushing 3 then 5 pushes 0, because 5 < 3 is
                // false.
                case 12:
                    pushBool(pop() < pop());
                    break;
                case 13:
                    pushBool(pop() <= pop());
                    break;
                case 14:
                    pushBool(pop() > pop());
                    break;
                case 15:
                    pushBool(pop() >= pop());
                    break;
                case 17:
                    left = pop();
                    pushBool(pop() != 0 || left != 0);
                    break;
                case 18:
                    left = pop();
                    short right = pop();
                    pushBool(left != 0 && right != 0);
                    break;
                case 19:
                    pushBool(pop() == 0);
                    break;
                case 21:
                    sp--;
                    break;
                case 22:
                    sp -= 2;
                    break;
                case 23:
                    sp -= 3;
                    break;
                case 24:
                    sp -= 4;
                    break;
                case 25:
                    sp -= arg;
                    break;
                case 26:
                    push(arg);
                    break;
                case 27:
                    // Unpacks two signed bytes, pushing the low byte first and then the high byte,
                    // so operand 0xFF05 pushes 5 and then -1.
                    left = (short) (arg & 0xff);
                    right = (short) ((arg & 0xff00) >> 8);
                    if (left > 127) {
                        left -= 256;
                    }
                    if (right > 127) {
                        right -= 256;
                    }
                    push(left);
                    push(right);
                    break;
                case 28:
                    push(top);
                    break;
                case 30:
                    // pc is advanced here because the return skips the shared pc++ at the bottom
                    // of the loop.
                    yieldCommand = arg;
                    state = 1;
                    pc++;
                    return false;
                case 31:
                    // The operand packs the argument count and the command id: 0x0C03 sets pending
                    // to 3 and yields command 12.
                    pending = (short) (arg & 0xff);
                    yieldCommand = (short) ((arg & 0xff00) >> 8);
                    state = 1;
                    pc++;
                    return false;
                case 32:
                    pending = arg;
                    break;
                case 33:
                    push(pending);
                    break;
                case 34:
                    // Unwinds a frame built by opcode 72 and then 74: the old bp saved just below
                    // the frame is restored, and sp drops to that slot, discarding the locals.
                    sp = (short) (bp - 1);
                    bp = stack[sp];
                    break;
                case 35:
                    // Pushes the address of local arg; locals live on the stack, whose addresses
                    // start at staticWords.
                    push((short) (bp + arg + staticWords));
                    break;
                case 36:
                    push((short) -pop());
                    break;
                case 37:
                    left = readWord(acc);
                    writeWord(acc, (short) (left + 1));
                    break;
                case 38:
                    left = readWord(acc);
                    writeWord(acc, (short) (left - 1));
                    break;
                case 40:
                    // Jumps are relative: adding arg - 1 here plus the pc++ below moves pc by arg,
                    // so from 10 with arg 5 it reaches 15.
                    pc += (short) (arg - 1);
                    break;
                case 41:
                    // Absolute jump: pc ends at arg after the shared increment.
                    pc = (short) (arg - 1);
                    break;
                case 42:
                    if (pop() != 0) {
                        pc += (short) (arg - 1);
                    }
                    break;
                case 43:
                    if (pop() == 0) {
                        pc += (short) (arg - 1);
                    }
                    break;
                case 44:
                    if (top != 0) {
                        pc += (short) (arg - 1);
                    }
                    break;
                case 45:
                    if (top == 0) {
                        pc += (short) (arg - 1);
                    }
                    break;
                case 46:
                    if (pop() == acc) {
                        pc += (short) (arg - 1);
                    }
                    break;
                case 50:
                    state = 3;
                    pc++;
                    return false;
                case 51:
                    // pc is not advanced, so the stop holds, and later calls return at once
                    // through the state check.
                    state = 4;
                    return true;
                case 62:
                    // Pops the value and then the address, stores the value, and pushes it back as
                    // the result of the assignment.
                    short value = pop();
                    short addr = pop();
                    writeWord(addr, value);
                    push(value);
                    break;
                case 63:
                    // Replaces the address on top with the word it points at.
                    left = top;
                    stack[sp - 1] = readWord(left);
                    break;
                case 64:
                    push(readWord(arg));
                    break;
                case 65:
                    push(readWord((short) (bp + arg + staticWords)));
                    break;
                case 66:
                    // Saved for opcode 67, which sets pc to it and then increments, so execution
                    // resumes two instructions after this one.
                    push((short) (pc + 1));
                    break;
                case 67:
                    pc = pop();
                    break;
                case 70:
                    sp = pop();
                    break;
                case 72:
                    push(bp);
                    break;
                case 74:
                    bp = sp;
                    break;
                case 80:
                    push((short) (pop() + pop()));
                    break;
                case 81:
                    // Computes second minus top: pushing 7 then 2 gives 5. Opcodes 83 and 84
                    // likewise divide second by top.
                    push((short) (-pop() + pop()));
                    break;
                case 82:
                    push((short) (pop() * pop()));
                    break;
                case 83:
                    left = pop();
                    push((short) (pop() / left));
                    break;
                case 84:
                    left = pop();
                    push((short) (pop() % left));
                    break;
                case 90:
                    push((short) 0);
                    break;
                case 91:
                    push((short) 1);
                    break;
                case 92:
                    // Table-switch test: the low byte is compared unsigned with acc, and the high
                    // byte is the unsigned relative jump taken on a match.
                    short offset = (short) ((arg & 0xff00) >> 8);
                    if ((short) (arg & 0xff) == acc) {
                        pc += (short) (offset - 1);
                    }
                    break;
                case 95:
                case 96:
                case 97:
                case 98:
                    // Opcodes 95 to 98 push the addresses of locals 0 to 3 without needing an
                    // operand.
                    push((short) (bp + (opcodes[pc] - 95) + staticWords));
                    break;
            }
            pc++;
        }
        // Only reached when the count runs out.
        return true;
    }

    /**
     * Reads a string packed two chars per word, high byte first, stopping at the first zero byte,
     * so each char is one byte from 1 to 255. Words 0x4869 then 0x0000 read as "Hi".
     */
    public final String readString(int index) {
        StringBuffer buffer = new StringBuffer();
        int pos = index;
        while (true) {
            short word = readWord(pos++);
            byte hi = (byte) (word >> 8 & 0xff);
            byte lo = (byte) (word & 0xff);
            if (hi != 0) {
                buffer.append((char) (hi & 0xff));
                if (lo != 0) {
                    buffer.append((char) (lo & 0xff));
                    continue;
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Writes s packed two chars per word starting at address index, followed by a zero byte,
     * keeping only the low 8 bits of each char. A string of n chars takes n / 2 + 1 words; "Abc"
     * becomes 0x4162 and 0x6300.
     */
    public final void writeString(String s, int index) {
        int length = s.length();
        boolean expectHigh = true;
        int packed = 0;
        // Runs one step past the end so that the terminating zero is packed like a char.
        for (int k = 0; k <= length; k++) {
            char ch = '\0';
            if (k < length) {
                ch = s.charAt(k);
            }
            if (expectHigh) {
                packed |= (ch & 0xff) << 8;
                expectHigh = false;
            } else {
                expectHigh = true;
                writeWord((short) index, (short) (packed | ch & 0xff));
                packed = 0;
                index++;
            }
        }
        // An even-length string ends with a zero still waiting in the high byte, which is written
        // here as a whole zero word, as in "Hi" giving 0x4869 then 0x0000.
        if (!expectHigh) {
            writeWord((short) index, (short) 0);
        }
    }

    /**
     * Addresses at or above staticWords map onto the stack, so address staticWords + i is
     * stack[i]. Lower addresses are big-endian byte pairs in data.
     */
    public final void writeWord(short index, short value) {
        if (index >= staticWords) {
            stack[index - staticWords] = value;
            return;
        }
        data[index * 2] = (byte) (value >> 8);
        data[index * 2 + 1] = (byte) (value & 0xff);
    }

    public final short readWord(int index) {
        if (index >= staticWords) {
            return stack[index - staticWords];
        }
        // The high byte keeps its sign and the low byte is masked, which rebuilds the signed value
        // that writeWord stored.
        return (short) (data[index * 2] << 8 | data[index * 2 + 1] & 0xff);
    }

    /**
     * Lists the opcodes followed by a 16-bit operand in the stream. load uses it to split the
     * stream, so it must agree with the opcodes whose step case reads arg.
     */
    public static final int hasOperand(short opcode) {
        switch (opcode) {
            case 1:
            case 25:
            case 26:
            case 27:
            case 30:
            case 31:
            case 32:
            case 35:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 64:
            case 65:
            case 92:
                return 1;
        }
        return 0;
    }
}
