package com.lorlabex.payment.webpay.resource;

public final class R {
	private R() {
	}
	public static final class drawable {
		private drawable() {}
		public static final int kg_pay__close  = 0x7f0700dc; 
		public static final int kg_pay__bg  = 0x7f0700db;
	}
}
