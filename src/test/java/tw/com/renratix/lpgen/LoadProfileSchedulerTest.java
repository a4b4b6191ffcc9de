/*
 * Starts the real scheduler against the H2 file database in the working directory. A separate JDBC
 * connection then checks that the current Taipei minute gets exactly one row, and that the row's
 * measurement changes on each run. waitForNewMeasurement polls readRow until the value differs
 * from an earlier snapshot. The default scheduler is shut down after each test.
 */
package tw.com.renratix.lpgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 排程啟動後, 演示電表這一分鐘的資料寫入 H2 (工作目錄的 lpgen.mv.db), 同一分鐘再執行只更新
 */
class LoadProfileSchedulerTest {
    private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");

    @AfterEach
    void shutdown() throws Exception {
        // shutdown(true) waits for a running job to finish, so the next main call gets a fresh
        // scheduler.
        StdSchedulerFactory.getDefaultScheduler().shutdown(true);
    }

    /** 該時間的資料: [筆數, 時段, 名稱, 測值], 沒有資料或資料表時為 null */
    private Object[] readRow(Connection connection, String timestamp) {
        // COUNT(*) OVER () repeats the total number of matching rows on each row, so duplicate
        // rows for one timestamp would show as a count above 1.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) OVER (), \"INTERVAL\", NAME, MEASUREMENT FROM LoadProfile WHERE TIMESTAMP = ?")) {
            statement.setString(1, timestamp);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? new Object[] {rs.getInt(1), rs.getString(2), rs.getString(3), rs.getDouble(4)} : null;
            }
        } catch (SQLException tableNotYetCreated) {
            // Any SQL error counts as no row, including the table not existing before the first
            // run.
            return null;
        }
    }

    /** 最多等待 10 秒, 至該時間的測值不同於 previous (排程執行完成) */
    private Object[] waitForNewMeasurement(Connection connection, String timestamp, Object[] previous)
            throws InterruptedException {
        Object[] row = readRow(connection, timestamp);
        // Polls up to 100 times, 100 ms apart. When previous is null any row ends the wait;
        // otherwise only a changed measurement does.
        for (int i = 0; i < 100 && (row == null || (previous != null && row[3].equals(previous[3]))); i++) {
            Thread.sleep(100);
            row = readRow(connection, timestamp);
        }
        assertNotNull(row, "沒有 " + timestamp + " 的資料");
        assertNotEquals(previous == null ? null : previous[3], row[3], "測值未更新");
        return row;
    }

    @Test
    void jobUpsertsCurrentMinute() throws Exception {
        // 避免在測試中跨分鐘
        int second = LocalTime.now().getSecond();
        // At second 45, for example, it sleeps 16 s and resumes at second 1 of the next minute.
        // That leaves the whole minute for the waits below.
        if (second > 40) {
            Thread.sleep((61 - second) * 1000L);
        }
        LocalDateTime minute = LocalDateTime.now(TAIPEI).truncatedTo(ChronoUnit.MINUTES);
        String timestamp = minute.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        String interval = minute.format(DateTimeFormatter.ofPattern("HH:mm"));

        // AUTO_SERVER=TRUE lets more than one connection open the same database file at the same
        // time.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:./lpgen;AUTO_SERVER=TRUE")) {
            // 先前執行可能已留下這一分鐘的資料
            Object[] before = readRow(connection, timestamp);

            LoadProfileScheduler.main(new String[0]);

            Object[] row = waitForNewMeasurement(connection, timestamp, before);
            assertEquals(1, row[0]);
            assertEquals(interval, row[1]);
            assertEquals("風威電力", row[2]);
            double measurement = (Double) row[3];
            assertTrue(measurement >= 5 && measurement < 21, "measurement=" + measurement);

            // Firing the job again within the same minute must change the measurement while the
            // row count stays at 1.
            StdSchedulerFactory.getDefaultScheduler().triggerJob(JobKey.jobKey("loadProfileJob"));
            assertEquals(1, waitForNewMeasurement(connection, timestamp, row)[0]);
        }
    }
}
