package com.pridator.www;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default handler for uncaught exceptions: saves the stack trace as a program-log message with
 * thisapp.SaveDebug, then hands the exception to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final CrashHandler MyHandler = new CrashHandler();
    private Thread.UncaughtExceptionHandler OldHandler;
    private Context MyContext;

    private CrashHandler()
    {

    }

    public static CrashHandler getInstance()
    {
        return MyHandler;
    }

    public void init(Context context)
    {
        MyContext = context;
        // A second init of the same process must not chain the handler to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
        {
            OldHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        StringWriter TraceStr = new StringWriter();
        ex.printStackTrace(new PrintWriter(TraceStr));
        thisapp.SaveDebug(MyContext, TraceStr.toString());
        if (OldHandler != null)
        {
            OldHandler.uncaughtException(thread, ex);
        }
    }
}
