class TimingBuffer {
        //Stores the timing of one breakpoint.
		public long lastMeasuredTime;
		/**
		 * Summed over every pass; lastMeasuredTime starts at -1 until first hit.
		 */
		public long totalMeasuredTime;
		public String identifierString;
}
