package com.welsalio.judge.service;

/**
 * 测评完成后检查结果回调函数提供者
 */
public interface JudgeResultCallback {
	/*
	 * @param json : json格式的测评结果
	 */
	public void doWork(String json);

}
