/*
 * Tracks the progress of one long-running job. start() stamps the start time and marks the job
 * active, callers update totalNumber and currentNumber as items are handled, and one of the
 * finish() overloads records the outcome. From that state the class renders an elapsed time, an
 * estimated time left and a progress percentage as display strings. The int constants fall into
 * job kinds (0, 1, 2, 7), message outcomes (3, 4) and run states (5, 6), and their values differ
 * so that state can hold either a run state or an outcome.
 */
package com.quatatia.salesforce;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Deprecated
public class ZProcessState {
	
	/**
	 * Job kinds, stored in type or passed to start(int) and finish() as the event.
	 */
	public static int IMPORT = 0;
	public static int SYNC = 1;
	public static int REMOVE = 2;
	public static int EXPORT = 7;
	
	/**
	 * Outcomes passed as messageState to finish(), which stores them in state in place of
	 * STATE_FINISH.
	 */
	public static int MESSAGE_SUCCESS = 3;
	public static int MESSAGE_FAILED = 4;
	
	/**
	 * Run states written by start() and by the no-argument finish().
	 */
	public static int STATE_ACTIVE = 5;
	public static int STATE_FINISH = 6;
	public static int NONE = -1;
	
	
	/**
	 * Kind of job that last started or finished, set by start(int) and by the finish overloads
	 * that take lastProcess.
	 */
	private int event;
	
	private int type;
	
	private String message;
	/**
	 * Holds STATE_ACTIVE, STATE_FINISH or whatever messageState a finish overload received; it
	 * stays 0 until start or finish runs.
	 */
	private int state;

	// Used in the actual process to track the status
	private int totalNumber = 0;
	private int currentNumber = 0;
	private int incorrectNumber = 0;
	private boolean active;
	/**
	 * Epoch milliseconds taken by start(); elapsed and remaining times are measured from it, so
	 * before start() they are measured from zero.
	 */
	private long startTime;
	private Date startDate;
	
	/**
	 * Free-form values attached to the job, starting as an empty HashMap.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	
	public ZProcessState (boolean active){
		this.active = active;
	}
	
	public ZProcessState (boolean active, int type){
		this.active = active;
		this.type = type;
	}
	
	/**
	 * Copies timing, kind, total and incorrect counters, message and state from another instance;
	 * currentNumber and params keep their defaults of 0 and a new empty map.
	 */
	public ZProcessState (ZProcessState processState){
		this.active = processState.isActive();
		this.startDate = processState.getStartDate();
		this.startTime = processState.getStartTime();
		this.type = processState.getType();
		this.event = processState.getEvent();
		this.totalNumber = processState.getTotalNumber();
		this.incorrectNumber = processState.getIncorrectNumber();
		this.message = processState.getMessage();
		this.state = processState.getState();
	}
	
	/**
	 * Both the millisecond clock and a Date are taken: the interval math uses startTime, while
	 * getStartDateAsString formats startDate.
	 */
	public void start(){
		this.startTime = System.currentTimeMillis();
		this.startDate = new Date();
		this.active = true;
		this.state = STATE_ACTIVE;
	}
	
	public void start(int event){
		this.startTime = System.currentTimeMillis();
		this.startDate = new Date();
		this.active = true;
		this.event = event;
		this.state = STATE_ACTIVE;
	}
	
	public void finish(){
		this.active = false;
		this.state = STATE_FINISH;
	}
	
	/**
	 * messageState goes straight into state, so after this call state holds that value and not
	 * STATE_FINISH.
	 */
	public void finish(int messageState, String message){
		this.active = false;
		this.message = message;
		this.state = messageState;
	}
	
	public void finish(int messageState, int lastProcess){
		this.active = false;
		this.event = lastProcess;
		this.state = messageState;
 	}
	
	public void finish(int messageState, int lastProcess, String message){
		this.active = false;
		this.event = lastProcess;
		this.message = message;
		this.state = messageState;
	}
	
	public String currentFormatInterval(){
		return formatInterval(System.currentTimeMillis() - this.startTime);
	}
	
	/**
	 * Splits milliseconds into whole hours, minutes and seconds and drops any remainder below one
	 * second, then joins the non-zero hour and minute parts with the seconds. For example
	 * 3,725,000 ms gives 1 h, 2 min, 5 s and the text "01 hours, 02 minutes, 05 seconds", while
	 * 500 ms gives "0 seconds".
	 */
	public String formatInterval(long interval){
		
		String timeInterval = "";
		
		long hr = TimeUnit.MILLISECONDS.toHours(interval);
		// Minutes and seconds come from what remains after the larger units are taken off, so each
		// stays below 60.
		long min = TimeUnit.MILLISECONDS.toMinutes(interval - TimeUnit.HOURS.toMillis(hr));
		long sec = TimeUnit.MILLISECONDS.toSeconds(interval - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
		
		if (hr > 0){
			timeInterval += String.format("%02d hours", hr);
		}
		if (min > 0){
			if (hr > 0){
				timeInterval += ", ";
			}
			timeInterval += String.format("%02d minutes", min);
		} 
		
		// For a non-negative interval the seconds are always appended, even when zero, so the
		// result is never empty; a negative interval gives negative parts and an empty string.
		if (sec >= 0){
			if (min > 0 || hr > 0){
				timeInterval += ", ";
			}
			// Zero is written unpadded, while other values are padded to two digits.
			if (sec == 0){
				timeInterval += "0 seconds";
			} else {
				timeInterval += String.format("%02d seconds", sec);
			}
		}
		
		return timeInterval;
		
	}
	
	/**
	 * Equal counters report nothing left, and this includes 0 of 0 before totalNumber is set. A
	 * current count past the total gets an ellipsis to mark the overshoot.
	 */
	public String getEstimatedTimeLeft(){
		if (this.totalNumber == this.currentNumber){
			return "0 seconds";
		} else if (this.currentNumber > this.totalNumber){
			return "0 seconds...";
		} else {
			return estimateTimeLeft(this.currentNumber, this.totalNumber, this.startTime);
		}
	}
	
	/**
	 * index is taken as the 1-based item now in progress, so index - 1 items are done and total -
	 * index + 1 remain, each assumed to take the mean time so far. Example: index 11, total 100
	 * and 20,000 ms elapsed give done 10, a mean of 2,000 ms, left 90, 180,000 ms and "03 minutes,
	 * 0 seconds".
	 */
	public String estimateTimeLeft(int index, int total, long startTime){
		int left = total - index + 1; 
		int done = index - 1;
		// total - left equals done, so both tests catch an index of 1 or lower, where no finished
		// item exists to average.
		if ((total - left) == 0 || done <= 0){
			return "Calculating...";
		}
		double meanTime = (double) (System.currentTimeMillis() - startTime) / (double) done;
		return formatInterval(Math.round(left * meanTime));
	}
	
	/**
	 * startDate is set only by start() or setStartDate, so one of them must run first; a new
	 * SimpleDateFormat is built on each call.
	 */
	public String getStartDateAsString(String format){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(this.startDate);
	}

	/**
	 * Integer division truncates: 3 of 7 gives 42 and "42%", 5 of 100 gives "05%" from the
	 * two-digit pad, and 1 of 200 gives 0 and "0%". Anything over 100 is shown as "100%..."
	 * instead of the real figure.
	 */
	public String getProgressPercentage() {
		if (this.totalNumber == 0 || this.currentNumber == 0){
			return "0%";
		} else {
			int percentage = (this.currentNumber * 100) / this.totalNumber;
			if (percentage == 0){
				return "0%";
			} else if (percentage > 100){
				return "100%...";
			} else {
				return String.format("%02d%%", percentage);
			}
		}
	}
	
	
	
	/* Getters and Setters */

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTotalNumber() {
		return totalNumber;
	}
	
	public void setTotalNumber(int totalNumber) {
		this.totalNumber = totalNumber;
	}
	
	public int getCurrentNumber() {
		return currentNumber;
	}
	
	public void setCurrentNumber(int currentNumber) {
		this.currentNumber = currentNumber;
	}

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public static int getIMPORT() {
		return IMPORT;
	}

	public static int getSYNC() {
		return SYNC;
	}

	public static int getREMOVE() {
		return REMOVE;
	}

	public static int getEXPORT() {
		return EXPORT;
	}

	public static void setEXPORT(int eXPORT) {
		EXPORT = eXPORT;
	}
	
	public static int getMESSAGE_SUCCESS() {
		return MESSAGE_SUCCESS;
	}

	public static int getMESSAGE_FAILED() {
		return MESSAGE_FAILED;
	}
	
	public int getIncorrectNumber() {
		return incorrectNumber;
	}

	public void setIncorrectNumber(int incorrectNumber) {
		this.incorrectNumber = incorrectNumber;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
	
}
