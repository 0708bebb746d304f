package com.zenlabex.jp.ha.jvmsaver.logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * ファイルの日付による切り替えログ出力のhandler.
 * 
 */
public class TimeFileHandler extends Handler {

	/**
	 * Every record goes to this FileHandler. It is replaced on rotation, while the getters and
	 * setters below forward to whichever one is current.
	 */
	private FileHandler fileHandler;
	/**
	 * Example: 02:30 is 230.
	 */
	private int timePoint;//時(24時間表記)×100＋分
	/**
	 * In hours. A value of 0 or less makes every record after the first rotation rotate again.
	 */
	private int timeInterval;
	//first rotation before timePoint
	private boolean firstRotationFlag = true;
	//first put log after timePoint
	private boolean startAfterTimePoint = false;
	//log file name pattern
	private String pattern;
	//occured time
	private long lastTimeNum;
	//keep last Exception
	private Exception lastError;
	//log file name 
	ArrayBlockingQueue<String> fileNameQueue;
	//last file name for deleted
	String delFileName = "";

	protected TimeFileHandler() {
	}

	/**
	 * construct method
	 * @param pattern
	 * @param timeInterval(hour)
	 * @param timePoint(24hour format)
	 * @param logCount
	 * @throws IOException
	 * @throws SecurityException
	 */

	public TimeFileHandler(String pattern, int timeInterval, int timePoint, int logCount)
			throws IOException, SecurityException {

		super();
		this.pattern = pattern;
		this.timePoint = timePoint;
		this.timeInterval = timeInterval;
		Calendar calendar = Calendar.getInstance();
		// Time number is yyyyMMddHHmm: year*10^8 + month*10^6 + day*10^4 + hour*100 + minute.
		this.lastTimeNum = genarateTimeNum(calendar);
		int timePointNum = calendar.get(Calendar.HOUR_OF_DAY) * 100
				+ calendar.get(Calendar.MINUTE);
		// Started at or after timePoint, so the first rotation waits for a later day.
		if (timePointNum >= timePoint) {
			this.startAfterTimePoint = true;
		}
		String fileName = genarateFileName();
		this.fileHandler = new FileHandler(fileName, true);
		// logCount must be at least 1, or ArrayBlockingQueue throws IllegalArgumentException.
		fileNameQueue = new ArrayBlockingQueue<>(logCount);
		fileNameQueue.offer(fileName);
	}

	@Override
	public void close() throws SecurityException {
		fileHandler.close();
	}

	@Override
	public void flush() {
		fileHandler.flush();
	}

	@Override
	public synchronized void publish(LogRecord record) {

		if (!checkTime(record)) {
			fileHandler.publish(record);
			return;
		}
		//write into new log file, if rotation time has come.
		FileHandler h = newFileHandler();
		// If the new file cannot be opened, writing continues in the old one. lastTimeNum has
		// already moved on, so the next attempt waits a full interval.
		if (h == null) {
			fileHandler.publish(record);
			return;
		}
		fileHandler.close();
		fileHandler = h;
		fileHandler.publish(record);
		// The oldest file is removed only after a successful switch, and the pending name is then
		// cleared.
		this.deleteOldestFile();
		this.delFileName = "";
	}

	/**
	 * if rotation time has come, then return true
	 * @param record
	 * @return
	 */

	private boolean checkTime(LogRecord record) {

		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(record.getMillis());
		//timePointNum format is hour+miniute
		int timePointNum = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);//4 digit
		///date number format is 4 digit year + 2 digit mounth + 2 digit date or 8 digit
		long dateNum = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100
				+ c.get(Calendar.DAY_OF_MONTH);
		// Drops HHmm, leaving yyyyMMdd.
		long lastDateNum = lastTimeNum / 10000;

		// First rotation happens at the first record at or after timePoint, on the start day only
		// if the handler started before timePoint.
		if (firstRotationFlag) {
			// wait next time, if log time less than time point
			if (timePointNum >= timePoint) {

				//if last rotation date equal log date
				if (dateNum == lastDateNum) {
					//if started after time point, wait for the next day

					if (!startAfterTimePoint) {
						lastTimeNum = genarateTimeNum(c);
						firstRotationFlag = false;
						return true;
					}
				} else if (dateNum > lastDateNum) {
					lastTimeNum = genarateTimeNum(c);
					firstRotationFlag = false;
					return true;
				}
			}
		} else {
			// Rotates once the record is at least timeInterval hours after the last rotation. The
			// record's own minute becomes the new base. Example: base 0300, interval 6, a record
			// at 0915 rotates and the next rotation is due at 1515.
			c.add(Calendar.HOUR_OF_DAY, 0 - timeInterval);
			dateNum = genarateTimeNum(c);
			if (dateNum >= lastTimeNum) {
				c.add(Calendar.HOUR_OF_DAY, timeInterval);
				dateNum = genarateTimeNum(c);
				lastTimeNum = dateNum;
				return true;
			}
		}
		return false;
	}

	private String genarateFileName() {

		// The file is named after the last rotation time. Without %g the timestamp is appended.
		String ymd = Long.toString(this.lastTimeNum);
		StringBuilder sb = new StringBuilder(pattern);
		int index = pattern.indexOf("%g");
		if (index < 0) {
			sb.append(ymd);
		} else {
			sb.replace(index, index + 2, ymd);
		}

		return sb.toString();
	}

	private long genarateTimeNum(Calendar c) {

		// The year term uses a long multiplier because year*10^8 exceeds int.
		long timeNum = c.get(Calendar.YEAR) * 100000000L
				+ (c.get(Calendar.MONTH) + 1) * 1000000
				+ c.get(Calendar.DAY_OF_MONTH) * 10000 + c.get(Calendar.HOUR_OF_DAY) * 100
				+ c.get(Calendar.MINUTE);
		return timeNum;
	}

	/**
	 * generate new file handler
	 * @return new handler, or null if it could not be opened
	 */
	protected FileHandler newFileHandler() {
		FileHandler h = null;
		String fname = genarateFileName();
		try {
			h = new FileHandler(fname, true);
			// Settings are copied so they carry over to the new file.
			h.setEncoding(fileHandler.getEncoding());
			h.setErrorManager(fileHandler.getErrorManager());
			h.setFilter(fileHandler.getFilter());
			h.setFormatter(fileHandler.getFormatter());
			h.setLevel(fileHandler.getLevel());
			lastError = null;
			// When logCount names are already queued, the oldest is dequeued for deletion after
			// the switch.
			if (!fileNameQueue.offer(fname)) {
				delFileName = fileNameQueue.poll();//ts日志文件名的更新
				fileNameQueue.offer(fname);
			}
		} catch (Exception e) {
			// On failure the exception is kept and reported only if its text differs from the
			// previous one, and null is returned.
			if (lastError == null || !e.toString().equals(lastError.toString())) {
				lastError = e;
				reportError(null, e, ErrorManager.OPEN_FAILURE);
			}
		}
		return h;
	}

	/**
	 * delete old file, if more than log count.
	 *
	 */
	public void deleteOldestFile() {
		if (delFileName == null || delFileName.equals("")) {
			return;
		}

		try {
			File f = new File(delFileName);
			if (f.exists()) {
				// The result of delete is ignored, and errors are swallowed.
				f.delete();
			}
		} catch (Exception e) {
			// nothig to do.
		}
	}

	@Override
	public String getEncoding() {
		return fileHandler.getEncoding();
	}

	@Override
	public ErrorManager getErrorManager() {
		return fileHandler.getErrorManager();
	}

	@Override
	public Filter getFilter() {
		return fileHandler.getFilter();
	}

	@Override
	public Formatter getFormatter() {
		return fileHandler.getFormatter();
	}

	@Override
	public synchronized Level getLevel() {
		return fileHandler.getLevel();
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		return fileHandler.isLoggable(record);
	}

	@Override
	protected void reportError(String msg, Exception ex, int code) {
		this.setErrorManager(fileHandler.getErrorManager());
		super.reportError(msg, ex, code);
	}

	@Override
	public void setEncoding(String encoding) throws SecurityException, UnsupportedEncodingException {
		fileHandler.setEncoding(encoding);
	}

	@Override
	public void setErrorManager(ErrorManager em) {
		fileHandler.setErrorManager(em);
	}

	@Override
	public void setFilter(Filter newFilter) throws SecurityException {
		fileHandler.setFilter(newFilter);
	}

	@Override
	public void setFormatter(Formatter newFormatter) throws SecurityException {
		fileHandler.setFormatter(newFormatter);
	}

	@Override
	public synchronized void setLevel(Level newLevel) throws SecurityException {
		fileHandler.setLevel(newLevel);
	}
}
