/*
 * Sets up log4j through LogConfigurator so that messages at WARN and above, for the root logger
 * and for org.apache, go both to Logcat and to a size-limited log file under a myc/log folder.
 */
package com.miteren.bsmobileprint.logger;

import android.content.Context;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

/**
 * This class configures Loggers for the application.
 */
public class ConfigureLog4J {

    /**
     * Configures Loggers for the application.
     */
    public static void configure(Context context) {

        final LogConfigurator logConfigurator = new LogConfigurator();
        String externalPath = context.getFilesDir().getAbsolutePath();
          
        // The app's internal files directory is only the starting value; it is replaced whenever
        // external storage reports a directory.
        if(Environment.getExternalStorageDirectory()!=null)
        {
          externalPath = Environment.getExternalStorageDirectory().toString();

        }
        
        String filename = externalPath + File.separator + "myc" + File.separator + "log" + File.separator
                + "sysCloudPrint"+".log";
      
        logConfigurator.setFileName(filename);
        logConfigurator.setRootLevel(Level.WARN);
        logConfigurator.setLevel("org.apache", Level.WARN);
        logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
        logConfigurator.setLogCatPattern("%m%n");
        // 5 * 1024 * 1024 = 5242880 bytes per file, with one backup file kept.
        logConfigurator.setMaxFileSize(5 * 1024 * 1024);
        logConfigurator.setMaxBackupSize(1);
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setUseFileAppender(true);
        // Clears any earlier log4j setup before the new appenders are added.
        logConfigurator.setResetConfiguration(true);
        logConfigurator.setInternalDebugging(false);
        logConfigurator.configure();


    }
}
