/*
 * Generates synthetic load-profile CSV data for a given number of meters and years, split into
 * producers and one consumer. main parses the arguments, empties or creates the output directory,
 * submits one CsvWriteTask to a single-thread executor and hands one generation task per meter to
 * a fixed pool of LPGEN_THREAD_COUNT threads. Generators push LoadProfile records into the shared
 * static deque loadProfileQueue, and the writer polls them and rolls over to a new numbered CSV
 * file every CSV_MAX_ROWS rows. Shutting down csvWriteExecutor tells the writer to drain the
 * deque, close its file and stop, so main does it only after the generation pool has terminated.
 */
package tw.com.renratix.lpgen;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

import tw.com.renratix.lpgen.model.LoadProfile;

public class CreateTestDataV1 {
    private static final Logger log = Logger.getLogger(CreateTestDataV1.class
            .getName());

    /* CONCURRENT QUEUE */
    private static ConcurrentLinkedDeque<LoadProfile> loadProfileQueue = new ConcurrentLinkedDeque<>();

    /* execution parameters */
    private static int LPGEN_THREAD_COUNT = 2;
    /**
     * Back-pressure limit: generator tasks sleep while the deque holds at least this many records.
     */
    private static int DQUEUE_MAX_SIZE = 1000000; // 記憶體中資料
    /**
     * One meter over one year yields about 35040 × 6 = 210,240 rows, so a file holds roughly 19
     * meter-years.
     */
    private static int CSV_MAX_ROWS = 4000000; //每個csv檔案的資料筆數
    /**
     * The writer flushes csvPrinter every this many rows, so a file on disk trails the records
     * written by at most this much buffered data.
     */
    private static int CSV_FLUSH_COUNT = 4000;

    /**
     * Expects exactly three arguments in this order: meter count, years and output directory; a
     * malformed number throws NumberFormatException before any executor is created.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        // 程式參數
        if (3 != args.length) {
            String help = "產生測試用的loadprofile資料\r\n" +
            "\r\n" +
            "語法:\r\n" +
            "java -jar lpgen.jar [電表數] [年份] [目錄]\r\n" +
            "電表數\t整數\r\n" +
            "年份\t整數或小數\r\n" +
            "目錄\t絕對目錄";
            System.out.println(help);
            System.exit(-1);
        }

        String outputDir = args[2];
        int testMeterCount = Integer.parseInt(args[0]);
        // Fractional years are allowed; generateLP scales its interval count by this value, e.g.
        // 0.5 gives 17,520 intervals.
        float numberOfYear = Float.parseFloat(args[1]);
        // One writer thread, so fileCount, totalRows and the open writer are only ever touched by
        // a single thread.
        ExecutorService csvWriteExecutor = Executors.newSingleThreadExecutor();
        ExecutorService readGenExecutor = Executors.newFixedThreadPool(LPGEN_THREAD_COUNT);
        // 截取停止中斷事件, 先結束寫 CSV檔案程式
        Runtime.getRuntime().addShutdownHook(new Thread() {
            // On JVM shutdown, such as Ctrl+C, this waits 200 ms and then shuts down the writer
            // executor. The writer reacts at its next empty poll by closing the current file, and
            // a generator task that sees the shutdown stops the generation pool.
            public void run() {
                System.out.println("程式停止中");

                try {
                    Thread.sleep(200);
                    System.out.println("Shutting down ...");
                    csvWriteExecutor.shutdown();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        });


        // 處理 開啟或建立 csv 目錄
        Path outputCSVDirectoryPath = Paths.get(outputDir);
        // Only the last path element is created; createDirectory throws if the parent directory
        // does not exist.
        if (Files.notExists(outputCSVDirectoryPath)) {
            log.info("目錄不存在, 建立新目錄");
            Files.createDirectory(outputCSVDirectoryPath);
        } else {
            if (Files.isDirectory(outputCSVDirectoryPath)) {
                log.info("既有目錄, 刪除所有檔案");
                // Deletes every entry so older numbered CSV files do not mix with new ones;
                // Files.delete throws on a non-empty subdirectory, which ends main with an
                // IOException.
                try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(outputCSVDirectoryPath)) {
                    for (Path path : directoryStream) {
                        System.out.println(outputCSVDirectoryPath);
                        System.out.println(path);
                        Files.delete(path);
                    }
                }
            } else {
                log.info("不是目錄");
                log.severe("請指定目錄:" + outputCSVDirectoryPath);
                return;
            }
        }
        // CsvWriteTask is an inner class, so it needs an enclosing instance. It is given
        // csvWriteExecutor so it can use that executor's shutdown state as its stop signal.
        CsvWriteTask csvWriteTask = new CreateTestDataV1().new CsvWriteTask(outputCSVDirectoryPath, csvWriteExecutor);
        csvWriteExecutor.submit(csvWriteTask);
        /* 產生測試資料 */
        try {
            // 測試客戶集合
            String randomBranchCode = String.format("%02d", new Random().nextInt(25));
            // Consecutive meters share this customer number until the random branch below advances
            // it.
            int customerIdSeed = 1;

            // 測試電表集合, 同1個電號上有多個電表序號
            for (int i = 0; i < testMeterCount; i++) {
                // For each meter after the first, with a 95-in-100 chance a new branch code in
                // 00–24 and a new customer id are drawn. Otherwise the meter joins the previous
                // customer, so one customer can own several meters.
                if (0 != i && 95 > new Random().nextInt(100)) {
                    randomBranchCode = String.format("%02d", new Random().nextInt(25));
                    customerIdSeed++;
                }
                // E.g. seed 7 gives "00000000007"; for i = 0 the meter id is "ZZ00000001".
                String customerId = String.format("%011d", customerIdSeed);
                String meterId = String.format("ZZ%08d", i + 1);
                // The anonymous task receives its per-meter values through init, which returns
                // this so the task can be built and passed to execute in one expression.
                readGenExecutor.execute(new Runnable() {
                    String description;
                    String branchCode;
                    String customerId;
                    String meterId;
                    float yearCount;

                    public void run() {
                        // 寫CSV的過程已經停止，所以也停止產生loadprofile
                        if (csvWriteExecutor.isShutdown()) {
                            // After shutdown, tasks already queued still run, and each one returns
                            // at this check without generating data.
                            readGenExecutor.shutdown();
                            return;
                        }
                        // 檢查記憶體中 CONCURRENT QUEUE 未處理的測試資料集合
                        while (DQUEUE_MAX_SIZE <= loadProfileQueue.size()) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // An interrupt is only printed; the wait loop carries on.
                                e.printStackTrace();
                            }
                            log.info("Queue已滿, 等待寫入磁碟筆數: " + loadProfileQueue.size());
                        }

                        final Instant start = Instant.now();
                        //產生同一個sdp的messageId需要相同
                        final String messageId = UUID.randomUUID().toString();
                        // Runs synchronously on this pool thread; generateLP is an instance
                        // method, so a throwaway instance is created.
                        new CreateTestDataV1().generateLP(branchCode, customerId, meterId, messageId, yearCount);
                        final Instant finish = Instant.now();
                        // getSeconds truncates, so a run under one second logs 0s.
                        final long timeElapsed = Duration.between(start, finish).getSeconds(); // in second
                        log.info("完成 "  + this.meterId + "（" + description + "） 測試資料產製," + timeElapsed + "s");
                    }

                    // Stores the per-meter values before the task is queued; run reads them later
                    // on a pool thread.
                    public Runnable init(
                            String description,
                            String branchCode,
                            String customerId,
                            String meterId,
                            float yearCount) {
                        this.yearCount = yearCount;
                        this.description = description;
                        this.branchCode = branchCode;
                        this.customerId = customerId;
                        this.meterId = meterId;
                        return this;
                    }

                }.init((i + 1) + "/" + testMeterCount, randomBranchCode, customerId, meterId,numberOfYear));
            } // for loop
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            // Called in finally so the pool accepts no new tasks and can terminate once the queued
            // ones finish, even after an exception.
            readGenExecutor.shutdown();
        }
        /* 產生測試資料 end */
        while (!readGenExecutor.awaitTermination(2, TimeUnit.HOURS)) {
            // 資料尚未產生完成, 繼續等待
        }
        // Reached only after every generator has finished, so the writer drains the whole deque
        // before it closes the last file and returns.
        csvWriteExecutor.shutdown();
    }

    /**
     * Pushes six records, one per reading type, for each 15-minute interval while j < 35040 ×
     * years (35040 = 365 × 96). With years = 1 that is 210,240 records, plus occasional extra
     * versions.
     */
    private void generateLP(String branchCode, String customerId, String meterId, String sdp, float years) {
        // 測試 LoadProfile
        List<String> readingTypeList = Arrays.asList(
                "0.0.2.9.1.2.12.0.0.0.0.0.0.0.0.3.72.0",
                "0.0.2.9.15.2.164.0.0.0.0.0.0.0.0.3.73.0",
                "0.0.2.9.16.2.164.0.0.0.0.0.0.0.0.3.73.0",
                "0.0.2.9.17.2.164.0.0.0.0.0.0.0.0.3.73.0",
                "0.0.2.9.18.2.164.0.0.0.0.0.0.0.0.3.73.0",
                "0.0.2.9.19.2.12.0.0.0.0.0.0.0.0.3.72.0"
        );
        // Paired by index with readingTypeList, so both lists must keep the same length and order.
        List<String> displayCodeList = Arrays.asList("9", "30", "31", "32" , "33", "109");

        // 以1天=96筆電表資料, 產生指定年數的資料
        Calendar lpStartTimestamp = Calendar.getInstance(); // 15分鐘黨距
        // Every field down to milliseconds is set, so each meter's series starts at the same fixed
        // instant in the default time zone, with the first interval at 00:15.
        lpStartTimestamp.set(Calendar.YEAR, 2020);
        lpStartTimestamp.set(Calendar.MONTH, Calendar.FEBRUARY);
        lpStartTimestamp.set(Calendar.DAY_OF_MONTH, 1);
        lpStartTimestamp.set(Calendar.HOUR_OF_DAY, 0);
        lpStartTimestamp.set(Calendar.MINUTE, 15);
        lpStartTimestamp.set(Calendar.SECOND, 0);
        lpStartTimestamp.set(Calendar.MILLISECOND, 0);
        double rndMeasurement = 0;

        // 電表資料佇列
        for (int j=0; j<35040 * years; j++) { // 一年隨機值最多有 365x96
            // One value in [10, 101) is shared by all six reading types of this interval.
            rndMeasurement = ((Math.random() * 91) + 10);
            // getTime returns a new Date, so the later add does not change records that are
            // already queued.
            Date timestampDate = lpStartTimestamp.getTime();
            // 9(有效),30(無效),31(人工推算),32(人工已確認),33(修改值)
            for (int k = 0; k < readingTypeList.size(); k++) {
                String readingType = readingTypeList.get(k);
                String displayCode = displayCodeList.get(k);
                LoadProfile  lp = new LoadProfile();
                lp.setTimestamp(timestampDate);
                // 各欄位值
                lp.setBranchCode(branchCode);
                lp.setSdp(sdp);
                lp.setCustomerId(customerId);
                lp.setMeterId(meterId);

                lp.setReadingType(readingType);
                lp.setDisplayCode(displayCode);
                lp.setMeasurement(rndMeasurement);
                int rnd = new Random().nextInt(100);
                // Each record independently has about a 20% chance of multiplier 40, otherwise 1.
                lp.setMultiplier(rnd < 20 ? 40 : 1);

                rnd = new Random().nextInt(100000);
                // Quality 2 and reason 1 always occur together, from a single 1-in-100,000 draw.
                lp.setQuality(rnd == 1 ? 2 : 0);
                lp.setQualityReason(rnd == 1 ? 1 : 0);


                // An independent 1-in-100,000 draw; a status of 1 triggers the extra versions
                // below.
                rnd = new Random().nextInt(100000);
                lp.setVeeStatus(rnd == 1 ? 1 : 0);

                lp.setVeeFlag("0123456789012345678901234567890123456789012345678901234567890123");  // 電表讀值品質註記

                lp.setMessageId(sdp);
                lp.setReceivedTime(timestampDate);
                lp.setSaveTime(timestampDate);
                lp.setEditor("北市區處核算課處王小明(000000)" + timestampDate);
                lp.setReviewer("北市區處核算課張小花(000001)" + timestampDate);
                lp.setVersion(1);
                // push inserts at the head and the writer uses pollFirst, so the writer takes the
                // most recently pushed record first.
                loadProfileQueue.push(lp);
                // 缺漏亂數增加loadprofile， 對應IntervalReading時間存在多筆的問題
                if (1 == lp.getVeeStatus()) {
                    // 隨機增加數筆不同版本
                    for (int i = 1; i < new Random().nextInt(4); i++) {
                        // The loop bound is a fresh nextInt(4) on every test, so copying stops at
                        // the first draw not greater than i. That gives at most two copies:
                        // version 2 with measurement +10 and version 3 with +20.
                        try {
                            LoadProfile newLp = (LoadProfile) lp.clone();
                            // 增加版本號
                            newLp.setVersion(newLp.getVersion() + i);
                            // 調整測(度)值
                            newLp.setMeasurement(newLp.getMeasurement() + 10*i);
                            loadProfileQueue.push(newLp);
                            log.info("newLp: " +  newLp);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Advances the interval only after all six reading types have shared this timestamp.
            lpStartTimestamp.add(Calendar.MINUTE, 15);
        }
    } //generateLP

    /**
     * Consumer that drains loadProfileQueue into numbered CSV files in the output directory.
     */
    private class CsvWriteTask implements Callable<Void> {
        private Path path;
        private ExecutorService executor;

        public CsvWriteTask(Path path, ExecutorService executor) {
            this.path = path;
            this.executor = executor;
        }

        @Override
        public Void call() throws Exception {
            String[] headers = {"timestamp", "branchCode", "sdp","customerId","meterId","readingType","displayCode" ,"measurement","multiplier","quality","qualityReason","veeStatus","veeFlag","messageId","receivedTime","saveTime","editor","reviewer","version"};
            // example:  "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" "2020-01-01T14:29:35.000Z"
            final DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The 'Z' is a literal character; the times themselves are rendered in GMT+08:00.
            dtf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            // Up to four decimals with no grouping, e.g. 57.123456 becomes "57.1235".
            final DecimalFormat df = new DecimalFormat("#####.####");
            int totalRows=0;
            int fileCount=0;
            BufferedWriter writer = null;
            CSVPrinter csvPrinter = null;
            // Leaves only through the return below, once the deque is empty and the executor has
            // been shut down.
            while (true) {
                LoadProfile lp = loadProfileQueue.pollFirst();
                if ( null == lp) {
                    // If no record was ever written, no file exists and nothing needs closing.
                    if (executor.isShutdown()) {
                        if (null != csvPrinter) {
                            csvPrinter.close();
                            writer.close();
                        }
                        return null;
                    } else {
                        log.info("loadProfileQueue 為空");
                        // Idle poll interval while generators may still add records.
                        Thread.sleep(500);
                    }
                } else {
                    // Opens a new file at the first row and after each multiple of CSV_MAX_ROWS.
                    // E.g. once row 4,000,000 is written, the next record closes 000001.csv and
                    // opens 000002.csv. The header line is not counted.
                    if (0 == totalRows || (0 == totalRows % CSV_MAX_ROWS)) {
                        if (0 < totalRows && (0 == totalRows % CSV_MAX_ROWS)) {
                            csvPrinter.close();
                            writer.close();
                        }
                        // File names are six-digit counters starting at 000001.csv.
                        writer = Files.newBufferedWriter(
                                path.resolve(String.format("%06d", ++fileCount) + ".csv"));
                        csvPrinter = new CSVPrinter(
                                writer, CSVFormat.DEFAULT
                                .withQuoteMode(QuoteMode.ALL)
                                .withHeader(headers));
                    }
                    // receivedTime and saveTime are passed as Date objects and printed through
                    // toString, unlike timestamp, which goes through dtf.
                    csvPrinter.printRecord(
                            dtf.format(lp.getTimestamp()),
                            lp.getBranchCode(),
                            lp.getSdp(),
                            lp.getCustomerId(),
                            lp.getMeterId(),
                            lp.getReadingType(),
                            lp.getDisplayCode(),
                            df.format(lp.getMeasurement()),
                            lp.getMultiplier(),
                            lp.getQuality(),
                            lp.getQualityReason(),
                            lp.getVeeStatus(),
                            lp.getVeeFlag(),
                            lp.getMessageId(),
                            lp.getReceivedTime(),
                            lp.getSaveTime(),
                            lp.getEditor(),
                            lp.getReviewer(),
                            lp.getVersion()
                    );
                    totalRows++;
                    // Periodic flush keeps the CSV buffer bounded; the remaining rows are written
                    // on close.
                    if (totalRows > 0 && (0 == totalRows % CSV_FLUSH_COUNT)) {
                        csvPrinter.flush();
                        log.fine("csvPrinter.flush(), queue size=" + loadProfileQueue.size());
                    }
                }
            } // while true, 處理批次
        }
    } //CsvWriteTask
}
