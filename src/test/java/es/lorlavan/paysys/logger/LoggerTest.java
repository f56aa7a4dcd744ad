/*
 * Writes one line through Logger.writeLog with no key, then reads the day's log file back to find
 * that line.
 */
package es.lorlavan.paysys.logger;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logger without a cipher key: the line goes in plain, after N, to log_paysys_N_[day].log. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static String logText() throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the file suffix runs from 0 to
        // 6; a Tuesday gives log_paysys_N_2.log.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        File file = new File(new File(Environment.getExternalStorageDirectory(), "PaySys"), "log_paysys_N_" + day + ".log");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aLineWithoutKeyIsWrittenWithItsData() throws Exception {
        assertTrue(Logger.writeLog("hola", Logger.PRIORITY_INFO, "app", null));

        String text = logText();
        // (?s) lets .* span the earlier lines, and the line just written must be the last one in
        // the file.
        assertTrue(text, text.matches("(?s).*\nN\\*INFO\\*[^\n]*\\*hola\\*app"));
    }
}
