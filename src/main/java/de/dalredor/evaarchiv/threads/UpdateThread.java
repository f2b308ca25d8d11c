/*
 * Prepares a program update in a Swing background worker. doInBackground checks that the bak and
 * tmp directories are writable, then copies each listed file either straight into the working
 * directory or into tmp, publishing protocol entries and raising progress as it goes. Files staged
 * in tmp are recorded as source/target pairs in tmp/evaarchiv.uif for a later replacement step.
 * process forwards the published entries to the ProtocolPane on the event thread. done reports the
 * outcome there, sets progress to 100 and fires a "result" property change carrying the Boolean
 * outcome.
 */
package de.dalredor.evaarchiv.threads;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.logging.ProtocolEntry;
import de.dalredor.evaarchiv.logging.ProtocolPane;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.UpdateFileInfo;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

public class UpdateThread extends SwingWorker<Boolean, ProtocolEntry>
{
    private final String simpleThreadName = this.getClass().getSimpleName();
    private final List<UpdateFileInfo> updateFileList;
    private final ProtocolPane protocolPane;

    public UpdateThread(List<UpdateFileInfo> updateFileList, ProtocolPane protocolPane)
    {
        this.updateFileList = updateFileList;
        this.protocolPane = protocolPane;
        this.setProgress(0);
        Constants.LOGGER.fine(simpleThreadName + " " + this.getState());
    }

    @Override
    protected void process(List<ProtocolEntry> protocolEntrys)
    {
        for(ProtocolEntry protocolEntry : protocolEntrys)
        {
            protocolPane.addToProtocol(protocolEntry);
        }
    }

    /**
     * result starts as false, so cancellation or an exception from get ends in a false "result"
     * event, and an exception also produces the failure message.
     */
    @Override
    protected void done()
    {
        Constants.LOGGER.fine(simpleThreadName + " " + this.getState());
        String msg;
        Boolean result = false;
        if (isCancelled())
        {
            msg = "Das Update wurde abgebrochen.";
        }
        else
        {
            try
            {
                // get the result from result given by doInBackground()
                result = get(20, TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException e)
            {
                Constants.LOGGER.fine(simpleThreadName + " - " + e.toString());
            }
            catch (CancellationException e)
            {
                // nix tun, ist ok
            }
            catch (InterruptedException e)
            {
                Constants.LOGGER.fine(simpleThreadName + " - " + e.toString());
            }
            catch (ExecutionException e)
            {
                Constants.LOGGER.severe(simpleThreadName + " - " + e.toString());
            }
            msg = result ? "Das Update wurde vorbereitet." : "Das Update ist fehlgeschlagen.";
        }
        protocolPane.addToProtocol(new ProtocolEntry(Level.WARNING, "\n" + msg + "\n"));
        setProgress(100);
        firePropertyChange("result", null, result);
    }

    @Override
    protected Boolean doInBackground()
    {
        Constants.LOGGER.fine("Start: UpdateThread");
        publish(new ProtocolEntry(Level.INFO, "Das Update wird vorbereitet …"));
        File backupDir = new File("bak");
        if (!backupDir.canWrite())
        {
            publish(new ProtocolEntry(Level.SEVERE, "Kein Schreibzugriff auf das Backup-Verzeichnis " + backupDir.getAbsolutePath()));
            return false;
        }
        File tmpDir = new File("tmp");
        if (!tmpDir.canWrite())
        {
            publish(new ProtocolEntry(Level.SEVERE, "Kein Schreibzugriff auf das Temp-Verzeichnis " + tmpDir.getAbsolutePath()));
            return false;
        }
        // jetzt kopieren wir nacheinander die einzelnen Dateien
        File updateInfoFile = new File("tmp/evaarchiv.uif");
        // Deleting any earlier info file means a run with no staged files leaves none behind,
        // because the file is only rewritten when fileCount is above zero.
        updateInfoFile.delete();
        int fileCount = 0;
        // This is each file's share of the progress. For three files step is 33, so progress goes
        // 0, 33, 66, and the third file leaves it at 66 because 66 is not below 99 - 33; done then
        // sets 100. An empty list makes this division throw, which done receives as an
        // ExecutionException and reports as failure.
        int step = 100 / updateFileList.size();
        Properties selfUpdateProperties = new Properties();
        for(UpdateFileInfo ufi : updateFileList)
        {
            File src = ufi.getFile();
            File dst = new File((ufi.isDirectReplace() ? "" : "tmp/") + src.getName());
            publish(new ProtocolEntry(Level.INFO, "Die Datei " + src + " wird nach " + dst.getAbsolutePath() + " kopiert ..."));
            if(!src.canRead())
            {
                publish(new ProtocolEntry(Level.SEVERE, "   -> Die Datei kann nicht gelesen werden."));
                return false;
            }

            // An unreadable file or a failed copy ends the run at once, leaving the files already
            // copied in place and no info file written.
            if(!FileUtil.copyFile(src, dst, null))
            {
                publish(new ProtocolEntry(Level.SEVERE, "   -> Das Kopieren ist fehlgeschlagen."));
                return false;
            }
            if(!ufi.isDirectReplace())
            {
                fileCount++;
                // Keys are numbered from 1 for each staged file, so src_1 and dst_1 pair the tmp
                // copy with the target directory from getDir; file_count holds the highest index.
                selfUpdateProperties.setProperty("src_" + fileCount, dst.getAbsolutePath());
                selfUpdateProperties.setProperty("dst_" + fileCount, ufi.getDir().getAbsolutePath());
            }
            int progress = this.getProgress();
            // Keeps the running total below 99 so that only done reaches 100.
            if(progress < (99 - step))
            {
                this.setProgress(progress + step);
            }
        }
        if(fileCount > 0)
        {
            selfUpdateProperties.setProperty("file_count", "" + fileCount);
            Misc.setProperties(selfUpdateProperties, updateInfoFile, "Info-Datei Update Programm ");
        }
        return true;
    }
}
