/**
 * Runs script bytecode. Each instruction byte holds the opcode in its low 6 bits and an argument
 * count in its top 2 bits; the value 3 means the count is in the next byte. Arguments are nested
 * instructions, evaluated before the opcode acts. mode: 1 running, 2 return, 3 return with value,
 * 4 leave screen or script, 5 sleeping.
 */
final class ScriptInterpreter
{

    public static ScriptInterpreter activeInterpreter;
    public ScriptValue script;
    private int pc;
    public int mode;
    public UiElement host;

    ScriptInterpreter(ScriptValue script, int pc, UiElement host)
    {
        this.script = script;
        this.pc = pc;
        this.host = host;
        mode = 0;
    }

    private int readByte()
    {
        return ((int)script.data[pc++] & 255);
    }


    /**
     * Big-endian two's complement. For size 2, bytes FF FE give 65534, the sign bit 0x8000 is set,
     * and 65534-65536 = -2. For size 4, sign+sign wraps to 0 and the value is already correct.
     */
    private int readSigned(int size)
    {
        int v = 0;
        for (int n = 0; n < size; n++)
        {
            v = (v << 8) + readByte();
        }
        int sign = 1 << ((size << 3) - 1);
        return (0 != (v & sign)) ? (v - (sign + sign)) : v;
    }

    /**
     * null gives 0 and a numeric string gives its value. Any other object or unparseable string
     * gives 1, so it counts as true.
     */
    public static int toInt(Object obj)
    {
        if (obj == null)
        {
            return 0;
        }
        else if (obj instanceof Integer)
        {
            return ((Integer)obj).intValue();
        }
        else if (obj instanceof String)
        {
            try
            {
                return Integer.parseInt((String)obj);
            }
            catch (Exception ex)
            {
            }
        }
        return 1;
    }

    private Object execute()
    {
        int p = readByte();
        Object r = null;
        int p2 = p & 63;
        int p3;
        int val;
        int i;
        boolean flag;
        int size;

        if ( (p >> 6) == 3)
        {
            // argument count in the next byte
            p3 = readByte();
        }
        else
        {
            // argument count in the top bits
            p3 = p >> 6;
        }
        // The count field selects the literal width: 0 means 1 byte, 1 means 2 bytes, otherwise 4.
        // The byte 0x45 is a 2-byte number.
        if (p2 == 5)
        {
            // 5=number
            switch (p3)
            {
                case 0:
                    val = readSigned(1);
                    break;
                case 1:
                    val = readSigned(2);
                    break;
                default:
                    val = readSigned(4);
                    break;
            }
            r = new Integer(val);
        }
        else if (p2 == 6)
        {
            // 6=string
            p = readByte();
            // The string index is a single byte, so a script can address at most 256 strings.
            r = script.getStringAt(p);
        }
        else if (p2 == 2)
        {
            // 2=return
            mode = 2;
        }
        else
        {

            Object[] args = new Object[p3];
            for (i = 0; i < p3; i++)
            {
                args[i] = execute();
            }
            switch (p2)
            {
                case 42:
                    // decrement counter, clear it at zero
                    size = ScriptValue.getInvalidated( (String)args[0]);
                    // One argument subtracts 1. A second argument gives the amount. At zero or
                    // below the counter is cleared instead of stored.
                    size = (p3 > 1) ? (size - toInt(args[1])) : (size - 1);
                    if (size <= 0)
                    {
                        ScriptValue.invalidate( (String)args[0]);
                    }
                    else
                    {
                        ScriptValue.notifyInt( (String)args[0], size);
                    }
                    break;

                case 1:
                    // return value
                    mode = 3;
                    return args[0];

                case 3:
                    // The jump is relative to pc after the arguments are read, that is, after the
                    // whole instruction.
                    pc += toInt(args[0]);
                    break;

                case 4:
                    // if(
                    if (toInt(args[0]) == 0)
                    {
                        // A false condition skips the body. A true one returns with pc at the
                        // body, and run keeps going since mode is still 1.
                        pc += toInt(args[1]);
                    }
                    else
                    {
                        return null;
                    }
                    break;

                case 7:
                    // Returns the evaluated arguments as a list value.
                    return args;

                case 8:
                    r = (toInt(args[0]) == 0) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 11:
                case 12:
                    size = ScriptValue.getInt((String)args[0]);
                    if (p3 < 2)
                    {
                        i = 1;
                    }
                    else
                    {
                        i = toInt(args[1]);
                    }
                    // The amount defaults to 1. A third argument caps additions and floors
                    // subtractions; a value of 8, amount 5 and cap 10 store 10.
                    size = (p2 == 11) ? (size + i) : (size - i);
                    if (p3 == 3)
                    {
                        if (p2 == 11)
                        {
                            size = GameMain.min(size, toInt(args[2]));
                        }
                        else
                        {
                            size = GameMain.max(size, toInt(args[2]));
                        }
                    }
                    ScriptValue.notifyValue( (String)args[0], new Integer(size));
                    // Outside loading, the change is flagged and the instruction yields null.
                    if (!GameEngine.loading)
                    {
                        GameMain.stateChanged = true;
                        return null;
                    }
                    break;

                case 15:
                    // Comparison is loose: a String and an Integer match when the decimal text is
                    // equal, so "3" matches 3. args[0] must be a String or an Integer.
                    flag = true;
                    // tests all whether == args[0]
                    if (args[0] instanceof String)
                    {
                        for (i = 1; i < p3 && flag; i++)
                        {
                            if (args[i] instanceof Integer)
                            {
                                if (args[0].equals(((Integer)args[i]).
                                                   toString()))
                                {
                                    continue;
                                }
                                else
                                {
                                    flag = false;
                                }
                            }
                            else
                            {
                                if (args[0].equals(args[i]))
                                {
                                    continue;
                                }
                                else
                                {
                                    flag = false;
                                }
                            }
                        }
                    }
                    else
                    {
                        for (i = 1; i < p3 && flag; i++)
                        {
                            if (args[i] instanceof Integer)
                            {
                                if (((Integer)args[0]).intValue() ==
                                    ( (Integer)args[i]).intValue())
                                {
                                    continue;
                                }
                                else
                                {
                                    flag = false;
                                }
                            }
                            else
                            {
                                if (( (Integer)args[0]).toString().equals(args[i]))
                                {
                                    continue;
                                }
                                else
                                {
                                    flag = false;
                                }
                            }
                        }
                    }
                    r = new Integer(flag ? 1 : 0);
                    break;

                case 16: // and
                    // All arguments were evaluated above, so "and" and "or" never short-circuit.
                    flag = true;
                    for (i = 0; i < p3; i++)
                    {
                        if (toInt(args[i]) == 0)
                        {
                            flag = false;
                        }
                    }
                    r = new Integer(flag ? 1 : 0);
                    break;

                case 17: // or
                    flag = false;
                    for (i = 0; i < p3; i++)
                    {
                        if (toInt(args[i]) != 0)
                        {
                            flag = true;
                        }
                    }
                    r = new Integer(flag ? 1 : 0);
                    break;

                case 25: // exit screen
                    ScriptValue.currentScreen = null;
                    mode = 4;
                    break;

                case 23:
                    // play sound
                    if (GameMain.soundEnabled)
                    {
                        // The repeat count defaults to 1. Any playing sound is stopped first.
                        i = (p3 > 1) ? toInt(args[1]) : 1;
                        Media.stopSound();
                        Media.playSound( (String)args[0], i);
                    }
                    break;

                case 49:
                    // stop sound
                    if (GameMain.soundEnabled)
                    {
                        Media.stopSound();
                    }
                    break;

                case 41:
                    r = (toInt(args[0]) < toInt(args[1])) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 40:
                    r = (toInt(args[0]) > toInt(args[1])) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 27:
                    r = (ScriptValue.lastValue.equals(args[0])) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 43:
                    r = new Integer(ScriptValue.getInvalidated( (String)args[0]));
                    break;

                case 14:
                    size = 0;
                    for (i = 0; i < p3; i++)
                    {
                        size += toInt(args[i]);
                    }
                    r = new Integer(size);
                    break;

                case 44:
                    size = toInt(args[0]);
                    for (i = 1; i < p3; i++)
                    {
                        size -= toInt(args[i]);
                    }
                    r = new Integer(size);
                    break;

                case 20: // stateinactive
                    r = ScriptValue.getInvalidated( (String)args[0]) != 0 ?
                        new Integer(0) : new Integer(1);
                    break;

                case 19: // stateactive
                    r = ScriptValue.getInvalidated( (String)args[0]) != 0 ?
                        new Integer(1) : new Integer(0);
                    break;

                case 18: // lastval
                    r = ScriptValue.lastString;
                    break;

                case 26: // lastval
                    r = ScriptValue.lastValue;
                    break;

                case 9: // variable lookup
                    r = GameMain.getVariable( (String)args[0]);
                    // An unset variable reads as "0", which toInt turns into 0.
                    r = r == null ? "0" : r;
                    break;

                case 29: // sleep
                    GameMain.sleeping = true;
                    ScriptValue.lastTime = System.currentTimeMillis();
                    ScriptValue.expiryTime = ScriptValue.lastTime +
                        toInt(args[0]);
                    // Mode 5 ends the run loop. The caller resumes after expiryTime, which is now
                    // plus the delay in milliseconds.
                    mode = 5;
                    break;

                case 28:
                    // With no argument the range defaults to 2.
                    i = (p3 == 0) ? 2 : toInt(args[0]);
                    r = new Integer(GameMain.random(i));
                    break;

                case 37:
                case 13: // goto
                    GameEngine.gotoScene( (String)args[0],
                                  (p3 == 2) ? (String)args[1] : null, false);
                    // This script stops only when no interpreter is active or the active one runs
                    // this same script.
                    if (activeInterpreter == null ||
                        activeInterpreter.script == this.script)
                    {
                        mode = 4;
                    }
                    break;

                case 38:
                    if (SelectionMenu.hasEntries())
                    {
                        SelectionMenu.clearAll();
                    }
                    GameMain.menusReset = true;
                    break;

                case 48:
                    // reload controls
                    GameMain.reloadControls(p3 == 1 ? GameMain.toBoolean(args[0]) : true);
                    break;

                default:
                    // Opcodes not handled here are passed to the engine together with the
                    // evaluated arguments.
                    return GameEngine.executeOpcode(this, p2, args);
            }
        }
        return r;
    }

    /**
     * Executes instructions until one sets mode to a value other than 1. Modes 4 and 5 record this
     * interpreter as the active one.
     */
    public final Object run(Object r)
    {
        mode = 1;
        while (mode == 1)
        {
            r = execute();
        }
        if (mode == 5 || mode == 4)
        {
            activeInterpreter = this;
        }
        return r;
    }

    /**
     * Walks one instruction tree, consuming its bytes without executing anything. On a match it
     * returns with pc just past the opcode byte, before any extended count byte. Siblings after
     * the match are left unread.
     */
    final boolean seekOpcode(int op)
    {
        int b = readByte();
        int o = b & 0x3f;
        if (o == op)
            return true;

        int n = b >> 6;
        if ( n == 3)
            n = readByte();
        if (o == 5)
        { // numeric
            if (n == 0)
                readSigned(1);
            else if (n == 1)
                readSigned(2);
            else
                readSigned(4);
            return false;
        }
        if (o == 6)
        { // string
            readByte();
            return false;
        }
        else if (o == 2) // return
            return false;

        boolean found = false;
        for (int i = 0; i < n; i++)
        {
            found = seekOpcode(op);
            if (found)
                break;
        }
        return found;
    }

}
