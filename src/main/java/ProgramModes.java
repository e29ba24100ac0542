// program modes
class ProgramModes {
	/**
	 * Modes 0 to 4 fit the three low bits that ProgramVersion.rsaDecode masks out, and MAXIMUMMODE
	 * is the upper bound it accepts.
	 */
	static final int NULLMODE=-1;
	static final int DEMOMODE=0;
	static final int BETAMODE=1;
	static final int PENNMODE=2;
	static final int PAIDMODE=3;
	static final int TRIALMODE=4;
	static final int MAXIMUMMODE=4;
	
	// return values from key decoder
	static final int INVALID_KEY=-1;
	/**
	 * Results of ProgramVersion.keyTest; each licensed mode has a good and a bad variant.
	 */
	static final int NO_KEY=0;
	static final int TRIAL_KEY_GOOD=1;
	static final int TRIAL_KEY_BAD=2;
	static final int PAID_KEY_GOOD=3;
	static final int PAID_KEY_BAD=4;
	static final int PENN_KEY_GOOD=5;
	static final int PENN_KEY_BAD=6;
	static final int OBSOLETE_KEY=7;
		
}
