/*
 * Generates synthetic fifteen-minute load profile records for a range of meters and writes them as
 * CSV files into one directory, which is emptied first. Two generator threads build LoadProfile
 * objects and push them onto a shared deque, pausing while it holds a million or more. Twenty
 * writer tasks poll that deque, and each writes its own numbered files, rolling over every four
 * million rows. The main thread queues one generator task per meter, waits for that pool to
 * finish, then shuts down the writer pool, so each writer closes its file and stops once the deque
 * is empty.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

import tw.com.renratix.lpgen.model.LoadProfile;

public class CreateTestData {
	private final static Logger log = Logger.getLogger(CreateTestData.class.getName());
	/**
	 * Shared hand-off between generators and writers; generators push to the front and writers
	 * poll the front, so rows leave in roughly last-in order, not timestamp order.
	 */
	private static ConcurrentLinkedDeque<LoadProfile> loadProfileQueue = new ConcurrentLinkedDeque<LoadProfile>();
	private static int LPGEN_THREAD_COUNT = 2;
	private static int CSV_THREAD_COUNT = 20;
	private static int DQUEUE_MAX_SIZE = 1000000;
	private static int CSV_MAX_ROWS = 4000000;
	private static int CSV_FLUSH_COUNT = 4000;
	/**
	 * Shared across all writer tasks so each new file gets a distinct sequence number.
	 */
	private static AtomicInteger csvCount = new AtomicInteger(0);
	private static ExecutorService csvWriteExecutor;
	private static ExecutorService readGenExecutor;
	private static Instant appStart = Instant.now();

	public static void main(String[] args) throws InterruptedException, IOException {
		// Any argument count other than four prints the usage text and exits with status -1 before
		// any directory is touched.
		if (4 != args.length) {
			String message ="產生測試用的loadprofile資料\r\n" + 
					"\r\n" + 
					"語法:\r\n" + 
					"java -jar lpgen.jar [開始表號] [結束表號] [年份] [目錄]\r\n" + 
					"開始表號\t整數\r\n" + 
					"結束表號\t整數\r\n" + 
					"年份\t整數或小數\r\n" + 
					"目錄\t絕對目錄**注意該目錄內原有檔案將刪除**";
			System.out.println(message);
			System.exit(-1);
		}
		final CreateTestData app = new CreateTestData();
		try {
			app.exec(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void exec(String[] args) throws InterruptedException, IOException {
		String pathname = args[3];
		int meterStart = Integer.parseInt(args[0]);
		int meterEnd = Integer.parseInt(args[1]);
		float yearCount = Float.parseFloat(args[2]);
		
		csvWriteExecutor = Executors.newFixedThreadPool(CSV_THREAD_COUNT);
		readGenExecutor = Executors.newFixedThreadPool(LPGEN_THREAD_COUNT);

		// The hook only shuts down the writer pool; generator tasks and generateLP poll that state
		// and stop early, and writers finish once the deque drains.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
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

		Path path = Paths.get(pathname);
		/* 如果目錄不存在就新建目錄, 如果目錄存在就清空內部所有檔案 */
		if (Files.notExists(path)) {
			log.info(Thread.currentThread().getName() + " 目錄不存在, 建立新目錄");
			Files.createDirectory(path);
		} else if (!Files.isDirectory(path)) {
			log.info(Thread.currentThread().getName() + " 不是目錄");
			log.severe(Thread.currentThread().getName() + " 請指定目錄:" + path);
			return;
		} else {
			log.info(Thread.currentThread().getName() + " 既有目錄, 刪除所有檔案");
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
				for (final Path entry : entries) {
					System.out.println(path);
					System.out.println(entry);
					Files.delete(entry);
				}
			}
		}
		
		// These writers start before generation and sleep while the deque is empty.
		for (int i = 0; i < CSV_THREAD_COUNT; i++) {
			csvWriteExecutor.submit(new CsvWriteTask(path, csvWriteExecutor));
		}
		try {
			// Branch codes are drawn from 00 to 24.
			String branchCode = String.format("%02d", new Random().nextInt(25));
			String customerId = null;
			int customerIdSeed = meterStart;
			for (int i = meterStart; i < meterEnd; i++) {
				// 95%機率更換區處代號及戶號
				if ((0 != i) && (new Random().nextInt(100) < 95)) {
					branchCode = String.format("%02d", new Random().nextInt(25));
					customerIdSeed++;
				}
				customerId = String.format("%011d", customerIdSeed);
				// Meter ids are one-based. For example, i = 0 gives ZZ00000001.
				String meterId = String.format("ZZ%08d", i + 1);
				// branchCode and customerId are reassigned in the loop, so they cannot be captured
				// directly; init copies the current values into the task's own fields.
				readGenExecutor.execute(new Runnable() {
					String description;
					String branchCode;
					String customerId;
					String meterId;
					float yearCount;

					@Override
					public void run() {
						// Once the writer pool is shut down, remaining queued tasks stop the
						// generator pool and exit without producing data.
						if (csvWriteExecutor.isShutdown()) {
							readGenExecutor.shutdown();
							return;
						}
						// 如果queue中的LoadProfile達到DQUEUE_MAX_SIZE限制, 等待2秒
						while (loadProfileQueue.size() >= DQUEUE_MAX_SIZE) {
							try {
								Thread.sleep(2 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							log.info(Thread.currentThread().getName() + " Queue已滿, 等待寫入磁碟筆數: " + loadProfileQueue.size());
						}
						
						Instant start = Instant.now();

						String sdp = UUID.randomUUID().toString();
						generateLP(branchCode, customerId, meterId, sdp, yearCount);
						
						Instant finish = Instant.now();
						long timeElapsed = Duration.between(start, finish).getSeconds();
						// Elapsed time since start-up is truncated to whole hours, so it shows 0
						// during the first hour.
						long appTimeElapsed = Duration.between(appStart, finish).toHours();
						log.info(Thread.currentThread().getName() 
								+ " 已使用" + appTimeElapsed + "hr完成 (" + description + ")資料產製,"
								+ timeElapsed + "s");
					}

					public Runnable init(String description, String branchCode, String customerId, String meterId,
							float yearCount) {
						this.yearCount = yearCount;
						this.description = description;
						this.branchCode = branchCode;
						this.customerId = customerId;
						this.meterId = meterId;
						return this;
					}

				}.init((i + 1) + "/" + meterStart, branchCode, customerId, meterId, yearCount));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			// Shutdown still lets every already-queued meter task run; it only refuses new ones.
			readGenExecutor.shutdown();
		}
		// Waits in two-hour slices until all generator tasks finish, however long that takes.
		while (!readGenExecutor.awaitTermination(2, TimeUnit.HOURS)) {
			// 資料尚未產生完成, 繼續等待
		}
		// Writers see this only when they find the deque empty, so everything generated is still
		// written before they close their files.
		csvWriteExecutor.shutdown();
	}
	
	private void generateLP(String branchCode, String customerId, String meterId, String sdp, float yearCount) {
		// Reading types and display codes are paired by index, so both lists must keep the same
		// length and order.
		List<String> readingTypeList = Arrays.asList("0.0.2.9.1.2.12.0.0.0.0.0.0.0.0.3.72.0",
				"0.0.2.9.15.2.164.0.0.0.0.0.0.0.0.3.73.0", "0.0.2.9.16.2.164.0.0.0.0.0.0.0.0.3.73.0",
				"0.0.2.9.17.2.164.0.0.0.0.0.0.0.0.3.73.0", "0.0.2.9.18.2.164.0.0.0.0.0.0.0.0.3.73.0",
				"0.0.2.9.19.2.12.0.0.0.0.0.0.0.0.3.72.0");
		List<String> displayCodeList = Arrays.asList("9","30","31","32","33","109");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2020);
		// Calendar months count from zero, so 1 selects the second month; the first interval ends
		// at 00:15 in the default time zone.
		calendar.set(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 15);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// 35040 is 365 days times 96 quarter hours. A yearCount of 0.5 therefore yields 17520
		// intervals, each with six rows plus any extra versions.
		for (int j = 0; j < 35040 * yearCount; j++) {
			if (csvWriteExecutor.isShutdown()) {
				return;
			}
			// One value in the range [10, 101) is shared by all six reading types of an interval.
			double measurement = (Math.random() * 91) + 10;
			Date timestamp = calendar.getTime();
			for (int k = 0; k < readingTypeList.size(); k++) {
				String readingType = readingTypeList.get(k);
				String displayCode = displayCodeList.get(k);
				LoadProfile lp = new LoadProfile();
				lp.setTimestamp(timestamp);
				lp.setBranchCode(branchCode);
				lp.setSdp(sdp);
				lp.setCustomerId(customerId);
				lp.setMeterId(meterId);
				lp.setReadingType(readingType);
				lp.setDisplayCode(displayCode);
				lp.setMeasurement(measurement);
				int percentage = new Random().nextInt(100);
				// About 20% of rows get multiplier 40, the rest 1.
				lp.setMultiplier((percentage < 20 ? 40 : 1));
				percentage = new Random().nextInt(100000);
				// Quality 2 with reason 1 occurs only when the draw equals 1, about once per
				// 100000 rows; veeStatus is drawn independently with the same odds.
				lp.setQuality((percentage == 1 ? 2 : 0));
				lp.setQualityReason((percentage == 1 ? 1 : 0));
				percentage = new Random().nextInt(100000);
				lp.setVeeStatus((percentage == 1 ? 1 : 0));
				lp.setVeeFlag("0123456789012345678901234567890123456789012345678901234567890123");
				lp.setMessageId(sdp);
				lp.setReceivedTime(timestamp);
				lp.setSaveTime(timestamp);
				lp.setEditor("北市區處核算課處王小明(000000)" + timestamp);
				lp.setReviewer("北市區處核算課張小花(000001)" + timestamp);
				lp.setVersion(1);
				loadProfileQueue.push(lp);
				
				// VeeStatus為1時, 另新增數筆版本遞增的資料
				if (1 == lp.getVeeStatus()) {
					// The bound is redrawn on every check, so the number of extra versions varies
					// from zero to three. Each copy gets version 1+i and measurement raised by
					// 10*i.
					for (int i = 1; i < new Random().nextInt(4); i++) {
						try {
							LoadProfile newLp = (LoadProfile) lp.clone();
							newLp.setVersion(newLp.getVersion() + i);
							newLp.setMeasurement(newLp.getMeasurement() + 10 * i);
							loadProfileQueue.push(newLp);
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Advancing after the inner loop gives all six rows of an interval the same timestamp.
			calendar.add(Calendar.MINUTE, 15);
		}
	}
	
	/**
	 * Inner class so it can reach the shared deque and file counter. The executor passed in is the
	 * pool it runs on, and its shutdown state is the stop signal.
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
			String[] headers = {
					"timestamp",
					"branchCode",
					"sdp",
					"customerId",
					"meterId",
					"readingType",
					"displayCode",
					"measurement",
					"multiplier",
					"quality",
					"qualityReason",
					"veeStatus",
					"veeFlag",
					"messageId",
					"receivedTime",
					"saveTime",
					"editor",
					"reviewer",
					"version"
					};
			// Formatters are created per task because SimpleDateFormat and DecimalFormat are not
			// thread-safe. Times are rendered at the fixed GMT+08:00 offset, and the trailing Z is
			// literal text in the pattern.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			// Up to four fraction digits, no grouping separators, so 12.5 prints as 12.5.
			DecimalFormat measurementFormat = new DecimalFormat("#####.####");

			// Write a CSV file
			int rowCount = 0;
			BufferedWriter writer = null;
			CSVPrinter csvPrinter = null;
			while (true) {
				LoadProfile e = loadProfileQueue.pollFirst();
				if (null == e) {
					// Exits only when the deque is empty and the pool is shut down, after closing
					// the current file. A writer that never received a row creates no file.
					if (executor.isShutdown()) {
						// 處理最後一個檔案
						if (null != csvPrinter) {
							csvPrinter.close();
							writer.close();
						}						
						return null;
					} else {
						log.info(Thread.currentThread().getName() + " loadProfileQueue 為空");
						Thread.sleep(500);
						continue;
					}
				}
				// 第一次或檔案滿了，新增檔案並關閉上個檔案
				if ((rowCount == 0) || (rowCount % CSV_MAX_ROWS == 0)) {
					log.info("1");
					if (rowCount > 0) { // 關閉上個檔案
						csvPrinter.close();
						writer.close();
					}
					log.info("2");
					// A new file number is taken only when a file is opened, so numbers across
					// tasks are unique but not in write order.
					String csvFileName = String.format("%06d", csvCount.incrementAndGet()) + ".csv";
					log.info(Thread.currentThread().getName() + " " + csvFileName);
					Path csvFilePath = path.resolve(csvFileName);
					if (Files.exists(csvFilePath)) {
						Thread.sleep(500);
						csvFilePath = path.resolve(csvFileName);
					}
					// Default options create or truncate the file, and the header row is written
					// as soon as the printer is created.
					writer = Files.newBufferedWriter(csvFilePath);
					csvPrinter = new CSVPrinter(writer,
							CSVFormat.DEFAULT.withQuoteMode(QuoteMode.ALL).withHeader(headers));
				}

				// 寫檔
				csvPrinter.printRecord(
						dateFormat.format(e.getTimestamp()),
						e.getBranchCode(),
						e.getSdp(),
						e.getCustomerId(),
						e.getMeterId(),
						e.getReadingType(),
						e.getDisplayCode(),
						measurementFormat.format(e.getMeasurement()),
						e.getMultiplier(),
						e.getQuality(),
						e.getQualityReason(),
						e.getVeeStatus(),
						e.getVeeFlag(),
						e.getMessageId(),
						e.getReceivedTime(),
						e.getSaveTime(),
						e.getEditor(),
						e.getReviewer(),
						e.getVersion()
						);
				rowCount++;
				
				// Periodic flushing every 4000 rows bounds how much buffered output is lost if the
				// process stops without closing the file.
				if (rowCount > 0 && rowCount % CSV_FLUSH_COUNT == 0) {
					csvPrinter.flush();
					log.fine("csvPrinter.flush(), queue size=" + loadProfileQueue.size());
				}
			} // while 寫入csv檔
		}
	}
}
