/*
 * Serializable reply from a judge client, holding the run ID and its JSON result.
 */
package com.welsalio.judge.service;

import java.io.Serializable;

/*
 * 作为测评机收到被测代码后返回结果封装类
 */
public class JudgeResult implements Serializable{
	/* 任务唯一标识: 运行ID */
	public String tag;
	
	/* json格式的测评结果 */
	public String jsonResult;
	
	public JudgeResult(String tag,String json) {
		this.tag=tag;
		this.jsonResult=json;
	}
}
