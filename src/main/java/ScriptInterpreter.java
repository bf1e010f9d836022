/**
 * Runs compiled script bytecode held in script.data, starting at pc. Each instruction byte has a
 * 6-bit opcode and a 2-bit argument count, where 3 means the count is in the next byte. Arguments
 * are themselves instructions, evaluated depth first and in order by recursive calls to execute
 * before the opcode acts, so pc moves through the whole expression tree. run keeps executing while
 * mode stays 1, and an opcode ends it by setting mode to 2 for return, 3 for return with a value,
 * 4 for screen exit or scene change, or 5 for sleep. Opcodes not handled here go to
 * GameEngine.executeOpcode, and seekOpcode walks the same encoding without executing it.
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
        return (script.data[pc++] & 255);
    }


    /**
     * Reads size bytes big-endian and sign-extends from the top bit. Example: the single byte 0xFE
     * gives v 254 and sign 128, so the result is 254 - 256 = -2.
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
     * null gives 0, an Integer its value and a numeric String its parsed value; any other String
     * or object, such as the Object[] from opcode 7, counts as 1 and so reads as true.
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
        int instruction = readByte();
        Object result = null;
        int opcode = instruction & 63;
        int argCount;
        int number;
        int i;
        boolean flag;

        // Example: 0x85 is opcode 5 with count 2, while 0xC5 is opcode 5 with its count in the
        // following byte.
        if ( (instruction >> 6) == 3)
        {
            // argument count in the next byte
            argCount = readByte();
        }
        else
        {
            // argument count in the top bits
            argCount = instruction >> 6;
        }
        // For a number, the count field gives the literal's width instead of an argument count: 0
        // means 1 byte, 1 means 2 bytes, and any other value 4 bytes.
        if (opcode == 5)
        {
            // 5=number
            switch (argCount)
            {
                case 0:
                    number = readSigned(1);
                    break;
                case 1:
                    number = readSigned(2);
                    break;
                default:
                    number = readSigned(4);
                    break;
            }
            result = new Integer(number);
        }
        else if (opcode == 6)
        {
            // 6=string
            // The string index is a single byte, so a script can address at most 256 strings.
            result = script.getStringAt(readByte());
        }
        else if (opcode == 2)
        {
            // 2=return
            mode = 2;
        }
        else
        {

            // Every argument is evaluated before the switch, so operators such as and, or and if
            // do not short-circuit, and the side effects of all arguments happen.
            Object[] args = new Object[argCount];
            for (i = 0; i < argCount; i++)
            {
                args[i] = execute();
            }
            switch (opcode)
            {
                case 42:
                    // decrement counter, clear it at zero
                    number = ScriptValue.getCounter( (String)args[0]);
                    // Example: a counter at 3 decreased by 5 reaches -2 and is cleared instead of
                    // stored.
                    number = (argCount > 1) ? (number - toInt(args[1])) : (number - 1);
                    if (number <= 0)
                    {
                        ScriptValue.clearCounter( (String)args[0]);
                    }
                    else
                    {
                        ScriptValue.setCounter( (String)args[0], number);
                    }
                    break;

                case 1:
                    // return value
                    mode = 3;
                    // Needs at least one argument; the value goes straight back to run, which
                    // stops on mode 3.
                    return args[0];

                case 3:
                    // The jump is relative to pc after the argument has been read.
                    pc += toInt(args[0]);
                    break;

                // A zero condition skips args[1] bytes, counted from the end of the arguments; a
                // nonzero condition continues into the instructions that follow.
                case 4:
                    // if
                    if (toInt(args[0]) == 0)
                    {
                        pc += toInt(args[1]);
                    }
                    else
                    {
                        return null;
                    }
                    break;

                case 7:
                    // Returns the array of evaluated arguments itself as the value.
                    return args;

                case 8:
                    result = (toInt(args[0]) == 0) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 11:
                case 12:
                    number = ScriptValue.getInt((String)args[0]);
                    if (argCount < 2)
                    {
                        i = 1;
                    }
                    else
                    {
                        i = toInt(args[1]);
                    }
                    // Example: opcode 11 on a variable of 8 with step 5 and limit 10 gives min(13,
                    // 10) = 10; opcode 12 uses the limit as a floor instead.
                    number = (opcode == 11) ? (number + i) : (number - i);
                    if (argCount == 3)
                    {
                        if (opcode == 11)
                        {
                            number = GameMain.min(number, toInt(args[2]));
                        }
                        else
                        {
                            number = GameMain.max(number, toInt(args[2]));
                        }
                    }
                    ScriptValue.setVariable( (String)args[0], new Integer(number));
                    // stateChanged is raised only outside loading; in both cases the value is
                    // null.
                    if (!GameEngine.loading)
                    {
                        GameMain.stateChanged = true;
                        return null;
                    }
                    break;

                // Compares every later argument with args[0] and stops at the first mismatch. A
                // String and an Integer match when the decimal text is equal, so "5" equals 5.
                // args[0] must be a String or an Integer, since the other branch casts it, and
                // with one argument the result is 1.
                case 15:
                    flag = true;
                    // tests all whether == args[0]
                    if (args[0] instanceof String)
                    {
                        for (i = 1; i < argCount && flag; i++)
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
                        for (i = 1; i < argCount && flag; i++)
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
                    result = new Integer(flag ? 1 : 0);
                    break;

                // With no arguments, and gives 1 while or gives 0.
                case 16: // and
                    flag = true;
                    for (i = 0; i < argCount; i++)
                    {
                        if (toInt(args[i]) == 0)
                        {
                            flag = false;
                        }
                    }
                    result = new Integer(flag ? 1 : 0);
                    break;

                case 17: // or
                    flag = false;
                    for (i = 0; i < argCount; i++)
                    {
                        if (toInt(args[i]) != 0)
                        {
                            flag = true;
                        }
                    }
                    result = new Integer(flag ? 1 : 0);
                    break;

                case 25: // exit screen
                    ScriptValue.currentScreen = null;
                    mode = 4;
                    break;

                case 23:
                    // play sound
                    if (GameMain.soundEnabled)
                    {
                        // The repeat value defaults to 1 when no second argument is given, and any
                        // sound already playing is stopped first.
                        i = (argCount > 1) ? toInt(args[1]) : 1;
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
                    result = (toInt(args[0]) < toInt(args[1])) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 40:
                    result = (toInt(args[0]) > toInt(args[1])) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 27:
                    // Uses lastValue's own equals, so an Integer 1 and the String "1" do not
                    // match, unlike in opcode 15.
                    result = (ScriptValue.lastValue.equals(args[0])) ? new Integer(1) :
                        new Integer(0);
                    break;

                case 43:
                    result = new Integer(ScriptValue.getCounter( (String)args[0]));
                    break;

                case 14:
                    number = 0;
                    for (i = 0; i < argCount; i++)
                    {
                        number += toInt(args[i]);
                    }
                    result = new Integer(number);
                    break;

                case 44:
                    number = toInt(args[0]);
                    // Example: arguments 10, 3 and 2 give 10 - 3 - 2 = 5, where opcode 14 would
                    // give 15.
                    for (i = 1; i < argCount; i++)
                    {
                        number -= toInt(args[i]);
                    }
                    result = new Integer(number);
                    break;

                case 20: // stateinactive
                    result = ScriptValue.getCounter( (String)args[0]) != 0 ?
                        new Integer(0) : new Integer(1);
                    break;

                case 19: // stateactive
                    result = ScriptValue.getCounter( (String)args[0]) != 0 ?
                        new Integer(1) : new Integer(0);
                    break;

                case 18: // last label
                    result = ScriptValue.lastString;
                    break;

                case 26: // lastval
                    result = ScriptValue.lastValue;
                    break;

                case 9: // variable lookup
                    result = GameMain.getVariable( (String)args[0]);
                    // An unset variable reads as the String "0", which toInt turns into 0.
                    result = result == null ? "0" : result;
                    break;

                case 29: // sleep
                    GameMain.sleeping = true;
                    ScriptValue.lastTime = System.currentTimeMillis();
                    // args[0] is taken as milliseconds added to the current time.
                    ScriptValue.expiryTime = ScriptValue.lastTime +
                        toInt(args[0]);
                    mode = 5;
                    break;

                case 28:
                    // Defaults to 2 when there are no arguments.
                    i = (argCount == 0) ? 2 : toInt(args[0]);
                    result = new Integer(GameMain.random(i));
                    break;

                case 37:
                case 13: // goto
                    GameEngine.gotoScene( (String)args[0],
                                  (argCount == 2) ? (String)args[1] : null, false);
                    // This interpreter stops only when no interpreter is active or the active one
                    // runs this same script; otherwise it carries on after the scene change.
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
                    GameMain.reloadControls(argCount == 1 ? GameMain.toBoolean(args[0]) : true);
                    break;

                default:
                    return GameEngine.executeOpcode(this, opcode, args);
            }
        }
        return result;
    }

    public final Object run(Object result)
    {
        // The loop runs at least once, so the returned value is always the result of the last
        // executed instruction.
        mode = 1;
        while (mode == 1)
        {
            result = execute();
        }
        // Sleep and screen exit record this interpreter as the active one; modes 2 and 3 leave
        // that unchanged.
        if (mode == 5 || mode == 4)
        {
            activeInterpreter = this;
        }
        return result;
    }

    /**
     * Consumes one instruction tree looking for opcode op and skips number and string operands. It
     * returns true as soon as a header byte with that opcode is read, leaving pc just after that
     * byte and before any extended count or arguments. Otherwise pc ends after the whole tree.
     */
    final boolean seekOpcode(int op)
    {
        int instruction = readByte();
        int opcode = instruction & 0x3f;
        if (opcode == op)
            return true;

        int argCount = instruction >> 6;
        if ( argCount == 3)
            argCount = readByte();
        if (opcode == 5)
        { // numeric
            if (argCount == 0)
                readSigned(1);
            else if (argCount == 1)
                readSigned(2);
            else
                readSigned(4);
            return false;
        }
        if (opcode == 6)
        { // string
            readByte();
            return false;
        }
        else if (opcode == 2) // return
            return false;

        boolean found = false;
        for (int i = 0; i < argCount; i++)
        {
            found = seekOpcode(op);
            if (found)
                break;
        }
        return found;
    }

}
