package com.welsalio.judge.service;

/**
 * Checked exception type that adds nothing to Exception.
 */
public class ZeroByteException extends Exception{

}
