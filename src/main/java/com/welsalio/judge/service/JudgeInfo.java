/*
 * Serializable submission that JudgeTask sends to a judge client. The constructor fills every
 * field except tag, which JudgeTask's constructor sets to the run ID rid.
 */
package com.welsalio.judge.service;

import java.io.Serializable;

public class JudgeInfo implements Serializable{
	public int pid;
	public String rid;
	public String code;
	public int language;
	public boolean rejude;
	public String username;
	public String tag;
	public int timeLimit,memoryLimit;
	public JudgeInfo(int pid,String rid,String code,int language,boolean rejude,String username,int timeLimit,int memoryLimit) {
		this.pid=pid;
		this.rid=rid;
		this.code=code;
		this.language=language;
		this.rejude=rejude;
		this.username=username;
		this.timeLimit = timeLimit;
		this.memoryLimit = memoryLimit;
	}
}
