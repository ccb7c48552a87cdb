/**
 * Loads settings from the first argument or BIX.ini, then opens a MessageWindow.
 */
public class BIXjoe
{

    public static void main(String[] args)
    {
	BIXini xini;
	if (args.length>0){
	    xini = new BIXini(args[0]);
	} else {
	    xini = new BIXini("BIX.ini");
	}
	new MessageWindow(xini);
    }

}
