/*
 * Command-line entry point that builds a CardIssueRequest from sample arguments and prints what
 * toXml() returns.
 */
package com.pelriro.telrerel.ct;

import app.payment.CardIssueRequest;

import java.util.Date;

public class PaymentDemo {
	public static void main(String [] args){
		CardIssueRequest request = new CardIssueRequest(null, "123", new Date());
		System.out.println(request.toXml());
	}
}
