package unnamed;

/**
 * Tables of the game rules and of the tutorial, shared by the classes that implement this
 * interface and read by the others as GameConstants.x.
 */
public interface GameConstants
{
	/**
	 * Font handles of the combo number for the first ticks after a move, one entry per tick. The
	 * combo window counts as closed for state changes once it has run past the last entry.
	 */
	public static final int[] comboFonts = new int[]{5, 4, 3};

	/**
	 * Font handles of the combo number over the last frames of the combo clock sprite, counted
	 * back from its last frame.
	 */
	public static final int[] countdownFonts = new int[]{7, 6};

	/**
	 * Campaign rewards: {level (1-based), special tile id 100..113}. Finishing the level unlocks
	 * the tile through MahjongSlots.claimOnce.
	 */
	public static final int[][] rewardTable = new int[][]{
		{3, 103},
		{6, 100},
		{9, 104},
		{12, 108},
		{15, 105},
		{18, 110},
		{21, 106},
		{24, 111},
		{27, 107},
		{30, 112},
		{35, 113}
	};

	/**
	 * Campaign levels (1-based) whose first win unlocks background i + 1, for the backgrounds 1..9.
	 */
	public static final int[] backgroundUnlockLevels = new int[]{5, 10, 15, 20, 25, 30, 35, 40, 45};

	/** Special tile ids that are unlocked from the start. */
	public static final int[] claimIds = new int[]{101, 102, 109};

	/** Ids that can never be claimed: the key tile only comes with the lock (113). */
	public static final int[] excludedIds = new int[]{114};

	/**
	 * "About tiles" pages: {GameScene mode, frame}. Modes 0..5 show the face groups 1, 2, 3, 5, 4
	 * and 6; mode 6 shows the special tile given as frame (103 shows the five suit killers); -1
	 * keeps the default frame.
	 */
	public static final int[][] pageDefs = new int[][]{
		{0, -1},
		{1, -1},
		{2, -1},
		{3, -1},
		{4, -1},
		{5, -1},
		{6, 100},
		{6, 101},
		{6, 102},
		{6, 103},
		{6, 108},
		{6, 109},
		{6, 110},
		{6, 111},
		{6, 112},
		{6, 113},
		{6, 114}
	};

	/** Initializer.titles index of the text of each "About tiles" page. */
	public static final int[] pageTextIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	/**
	 * "How to play" pages, as GameScene modes: -2 and -3 are text only, 7..12 the demonstrations
	 * 0..5 of TurnController (7 pairs leave, 8 free tiles, 9 picking a pair, 10 combo, 11 streak,
	 * 12 power bonus).
	 */
	public static final int[] pageKeys = new int[]{-2, 8, 9, 7, 10, 11, 12, -3};

	/** Initializer.altTitles index of the text of each "How to play" page. */
	public static final int[] pageKeyIndex = new int[]{0, 1, 2, 3, 4, 5, 6, 7};

	/*
	 * Challenge parameters, one row per GameScreen.modeVariant, each in the field order
	 * {time limit (s), score target, level count, combo target, combo goal count, pairs to collect};
	 * 0 marks a field the variant does not use.
	 */

	/** Variant 0, marathon: the run ends after this many levels. */
	public static final int[] levelLimits = new int[]{0, 0, 5, 0, 0, 0};

	/** Variant 1, time attack. */
	public static final int[] timeLimits = new int[]{300, 0, 0, 0, 0, 0};

	/**
	 * Variant 2, combo: the time drops by 60 every 10 levels, the target grows with the difficulty
	 * and the goal count by one every 10 levels.
	 */
	public static final int[] challengeValues = new int[]{300, 0, 0, 3, 2, 0};

	/** Variant 3, collect: twice the last field is the number of tiles to collect. */
	public static final int[] challengeLimits = new int[]{180, 0, 0, 0, 0, 4};

	/** Variant 4, score attack: the target grows by 1000 per level. */
	public static final int[] scoreValues = new int[]{240, 5000, 0, 0, 0, 0};

	/** Gradient of each background: {bottom colour, top colour}. */
	public static final int[][] backgroundColors = new int[][]{
		{0x0b3d2a, 0x2e8b57},
		{0x062a4a, 0x2f7fc1},
		{0x5a1e0a, 0xe8892b},
		{0x05051a, 0x1f2a6b},
		{0x6b2a4a, 0xf2a7c3},
		{0x5c4020, 0xe0c080},
		{0x0a2410, 0x3f6f2a},
		{0x3a0505, 0xc0301a},
		{0x305870, 0xc8eef8},
		{0x24083a, 0x7a3fb0}
	};

	/** Colour of the footer strip under each background. */
	public static final int[] bgFrameColors = new int[]{
		0x0b3d2a, 0x062a4a, 0x5a1e0a, 0x05051a, 0x6b2a4a,
		0x5c4020, 0x0a2410, 0x3a0505, 0x305870, 0x24083a
	};

	/*
	 * Lines of the results screen (ItemRow), as GameScreen.drawStatLine ids: 0 time, 1 time limit,
	 * 2 score, 3 level score, 4 total score, 5 best combo, 6 best streak, 7 level, 8 time bonus,
	 * 9 score target.
	 */

	/** Results of a quick play round. */
	public static final int[] qpLayout = new int[]{0, 1, 2, 8, 3, 5, 6};

	/** Results of a campaign level. */
	public static final int[] dpLayout = new int[]{0, 1, 2, 8, 3, 9, 5, 6};

	/** Results of the challenges, by GameScreen.modeVariant. */
	public static final int[][] layouts = new int[][]{
		{7, 0, 2, 4, 5, 6},
		{7, 0, 2, 4, 5, 6},
		{7, 0, 2, 4, 5, 6},
		{7, 0, 2, 4, 5, 6},
		{7, 0, 2, 9, 4, 5, 6}
	};
}
