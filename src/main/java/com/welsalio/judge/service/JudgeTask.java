/*
 * Sends one submission to one judge client at a time. doWork records the task on the connection,
 * marks it busy, stamps startDate and writes the serialized JudgeInfo. inQueueCounter tracks the
 * task's presence in JudgeService's timing queue.
 */
package com.welsalio.judge.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class JudgeTask implements Comparable<JudgeTask>{
	private JudgeInfo info;
	private ClientConnection conn;
	private Date startDate;
	private int inQueueCounter;
	
	public void inQueue() {
		this.inQueueCounter++;
	}
	
	public void outQueue() {
		this.inQueueCounter--;
	}
	
	public boolean existInQueue() {
		return this.inQueueCounter>0;
	}
	
	public int getInQueueCounter() {
		return inQueueCounter;
	}
	
	public JudgeTask(JudgeInfo info,ClientConnection conn) {
		this.info=info;
		this.conn=conn;
		this.inQueueCounter=0;
		// The run ID becomes the tag sent to the client, which the client's JudgeResult echoes
		// back.
		this.info.tag=getTag();
	}
	
	public void changeConnection(ClientConnection conn) {
		// Drops the task from the previous client so that client's load falls.
		if(this.conn!=null) {
			this.conn.removeTask(getTag());
		}
		this.conn=conn;
	}
	
	public boolean isInConnection(ClientConnection conn) {
		return this.conn==conn;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public boolean doWork() {
		this.conn.addTask(this);
		this.conn.setStatus(1);
		// startDate must be set before JudgeService adds the task to its queue, because compareTo
		// reads it.
		startDate = new Date();
		ByteArrayOutputStream byt = new ByteArrayOutputStream();
		ObjectOutputStream obj = null;
		OutputStream opt=null;
		try {
			Utils.outWorkLog("send-code|"+info.pid+"|"+info.rid);
			obj=new ObjectOutputStream(byt);
			obj.writeObject(info);
			opt =conn.getSocket().getOutputStream();
			Utils.send(opt, byt.toByteArray());
			opt.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public int compareTo(JudgeTask o) {
		// Earlier sends sort first, so the priority queue head is the oldest.
		if(this.startDate.getTime()==o.startDate.getTime()) {
			return 0;
		}
		return this.startDate.getTime()<o.startDate.getTime() ? -1:1;
	}

	public String getTag() {
		return info.rid;
	}
	
}
