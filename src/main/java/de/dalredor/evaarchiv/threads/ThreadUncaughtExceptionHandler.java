/*
 * Logs any uncaught throwable as severe through the logger given at construction; with a null
 * logger it is silently dropped.
 */
package de.dalredor.evaarchiv.threads;

import java.util.logging.Logger;

/**
 * Globaler UncaughtExceptionHandler für alle Threads
 */
public class ThreadUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
   private Logger logger;

   public ThreadUncaughtExceptionHandler(Logger logger)
   {
      this.logger = logger;
   }

   @Override
   public void uncaughtException(Thread t, Throwable e)
   {
      if (null != logger)
      {
          // Uses the Thread object's class name, not the thread's own name, so a plain thread logs
          // as "Thread".
          logger.severe(t.getClass().getSimpleName() + " - " + e.getLocalizedMessage());
      }
   }
}
