package com.zenbevio.multidex;

public final class R {

	private R() { }	// file has not to be instantiated
	
    public static final class string {
        private string() {}
        
        public static final int app_name = 2131361792;
    }
}
