/*
 * Base for command-line tools: a subclass supplies a table of command names and Command objects
 * and handles every other dash option. run parses the arguments, picks at most one command, and
 * then executes it or prints the usage of every command.
 */
package com.elronor.crossworks.tools;

public abstract class CommandLineTool
{
    protected Command command;
    /**
     * Filled during CommandLineTool's own field initialization, before subclass field initializers
     * run, so getCommands must not depend on subclass instance fields. Each row holds the name
     * String at [0] and the Command at [1].
     */
    protected Object[][] commands = getCommands();
    protected abstract Object[][] getCommands();
    protected abstract void parseOption(String opt, String[] args, int idx) throws Exception;


    public void run(String[] args) throws Throwable
    {
        parseArgs(args);
        doCommand();
    }

    public void doCommand() throws Throwable
    {
        if (command == null) printUsage();
        else command.execute(this);
    }

    public void printUsage()
    {
        String USAGE = "Usage: ";

        System.out.println();
        System.out.println(USAGE);
        for (int i=0; i<commands.length; i++)
        {
            System.out.println();
            ((Command)commands[i][1]).printUsage(this);
        }
    }

    protected Command getCommand(String s)
    {
        // The name is compared with the whole argument, dash included, ignoring case. The first
        // matching row wins.
        for (int i=0; i<commands.length; i++)
            if (((String)commands[i][0]).equalsIgnoreCase(s))
                return (Command)commands[i][1];

        return null;
    }

    /**
     * Only arguments starting with "-" are examined. parseOption gets the array and index so it
     * can read values after an option, but this loop does not skip them, and a second command
     * exits with status 1.
     */
    void parseArgs(String[] args) throws Exception
    {
        String arg = null;
        
        for (int i=0; i<args.length; i++)
        {
            arg = args[i];

            if (arg.startsWith("-"))
            { // options

                Command cmd = getCommand(arg);

                if (cmd != null)
                { // command
                    if (command != null)
                    { // make sure only one command
                        System.out.println("Error: only one command allowed per invocation");
                        printUsage();
                        System.exit(1);
                    }
                    command = cmd;
                }
                else
                { // option
                    parseOption(arg, args, i);
                }
            }
        }
    }
}
