/*
 * Runs the two test-data generators as child java processes, then checks their exit codes, their
 * console output and the CSV files they leave in a temporary directory. countRowsPerMeter checks
 * each file's header and counts version 1 rows per meter id.
 */
package tw.com.renratix.lpgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 兩個測試資料產生程式, 各在自己的 JVM 執行 (main 返回後, 寫 CSV 的執行緒到 JVM 結束才完成)
 */
class CreateTestDataTest {
    /**
     * Compared as raw text, quotes included, against the first line of every CSV. Any change in
     * column order or quoting fails the tests.
     */
    private static final String HEADER = "\"timestamp\",\"branchCode\",\"sdp\",\"customerId\",\"meterId\","
            + "\"readingType\",\"displayCode\",\"measurement\",\"multiplier\",\"quality\",\"qualityReason\","
            + "\"veeStatus\",\"veeFlag\",\"messageId\",\"receivedTime\",\"saveTime\",\"editor\",\"reviewer\",\"version\"";

    /** 0.001年 = 36個15分鐘時段, 每個時段6種讀值 */
    private static final long ROWS_PER_METER = 36 * 6;

    @TempDir
    Path tempDir;

    /** 以 java 執行 main, 回傳結束碼 */
    private int run(Class<?> mainClass, File output, String... args) throws IOException, InterruptedException {
        // Uses the test JVM's own java binary and classpath, so the generator classes and their
        // libraries are found.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout so usage and error messages end up in one file. With a null
        // output everything is discarded.
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output))
                .start();
        // Failing here on timeout keeps exitValue from being called on a process that is still
        // running, which would throw.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), mainClass.getSimpleName() + " 未結束");
        return process.exitValue();
    }

    /** 每個 csv 檔以表頭開始; 回傳各電表的版本1資料筆數 */
    private Map<String, Long> countRowsPerMeter(List<Path> csvFiles) throws IOException {
        Map<String, Long> counts = new TreeMap<>();
        for (Path csv : csvFiles) {
            assertEquals(HEADER, Files.readAllLines(csv, StandardCharsets.UTF_8).get(0), csv.toString());
            try (Reader reader = Files.newBufferedReader(csv)) {
                for (CSVRecord record : CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
                    // VeeStatus為1時另有版本遞增的資料, 只數版本1
                    if ("1".equals(record.get("version"))) {
                        counts.merge(record.get("meterId"), 1L, Long::sum);
                    }
                }
            }
        }
        return counts;
    }

    private List<Path> csvFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(".csv")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void createTestDataWritesEachMeterIntoEmptiedDirectory() throws Exception {
        Path dir = tempDir.resolve("lp");
        Files.createDirectory(dir);
        Files.writeString(dir.resolve("old.txt"), "old");

        // The arguments are start meter 0, end meter 3, 0.001 year and the directory. The expected
        // ids ZZ00000001 to ZZ00000003 mean three meters are written.
        assertEquals(0, run(CreateTestData.class, null, "0", "3", "0.001", dir.toString()));

        // old.txt existed before the run, so its absence shows the generator empties the
        // directory.
        assertFalse(Files.exists(dir.resolve("old.txt")));
        List<Path> csvFiles = csvFiles(dir);
        assertEquals(dir.resolve("000001.csv"), csvFiles.get(0));
        assertEquals(Map.of("ZZ00000001", ROWS_PER_METER, "ZZ00000002", ROWS_PER_METER, "ZZ00000003", ROWS_PER_METER),
                countRowsPerMeter(csvFiles));
    }

    @Test
    void createTestDataV1WritesOneFile() throws Exception {
        Path dir = tempDir.resolve("lp");

        // The directory does not exist beforehand, so the generator has to create it.
        assertEquals(0, run(CreateTestDataV1.class, null, "2", "0.001", dir.toString()));

        List<Path> csvFiles = csvFiles(dir);
        assertEquals(List.of(dir.resolve("000001.csv")), csvFiles);
        assertEquals(Map.of("ZZ00000001", ROWS_PER_METER, "ZZ00000002", ROWS_PER_METER),
                countRowsPerMeter(csvFiles));
    }

    @Test
    void wrongArgumentsAndRegularFileWriteNothing() throws Exception {
        File output = tempDir.resolve("output.txt").toFile();
        Path file = tempDir.resolve("file");
        Files.writeString(file, "data");

        // Without the directory argument the generator exits with code 255 and prints its usage
        // line.
        assertEquals(255, run(CreateTestData.class, output, "0", "3", "0.001"));
        assertTrue(Files.readString(output.toPath()).contains("[開始表號] [結束表號] [年份] [目錄]"));
        assertEquals(255, run(CreateTestDataV1.class, output, "2", "0.001"));
        assertTrue(Files.readString(output.toPath()).contains("[電表數] [年份] [目錄]"));

        // A regular file given as the target is refused with a message, yet the exit code is 0 and
        // the file's content is left unchanged.
        assertEquals(0, run(CreateTestData.class, output, "0", "3", "0.001", file.toString()));
        assertTrue(Files.readString(output.toPath()).contains("請指定目錄"));
        assertEquals(0, run(CreateTestDataV1.class, output, "2", "0.001", file.toString()));
        assertTrue(Files.readString(output.toPath()).contains("請指定目錄"));
        assertEquals("data", Files.readString(file));
        assertEquals(List.of(), csvFiles(tempDir));
    }
}
