package unnamed;

/**
 * Id lists looked up by callers. Some ids are in several lists (24 in guardIds, optionMenuIcons and
 * optionMenuLangIcons; 103 in the last two), so the caller's check order decides which one applies.
 */
public final class IdTable
{

	/**
	 * Each background has three consecutive sprite ids; 83 is not in any of them.
	 */
	public static final short[][] backgroundSprites = new short[][]{
		new short[]{71,72,73},
		new short[]{74,75,76},
		new short[]{77,78,79},
		new short[]{80,81,82},
		new short[]{84,85,86},
		new short[]{87,88,89},
		new short[]{90,91,92},
		new short[]{93,94,95},
		new short[]{96,97,98},
		new short[]{99,100,101},
	};
	public static final int backgroundCount = backgroundSprites.length;

	public static short[][] mainMenuIcons = new short[][]{
		new short[]{29,39,32,26,41,40,42},
		new short[]{29,39,32,26,41,40,103,42}
	};




	public static short[] guardIds = new short[]{
		46,
		24,
		41,
		107,
		42
	};


	public static short[] trapIds = new short[]{
		28,
		25
	};

	public static short[] optionMenuLangIcons = new short[]{
		24,
		103,
		23,
		36,
		83
	};

	public static short[] optionMenuIcons = new short[]{
		24,
		103,
		23,
		83
	};

	public static short[] shrineIds = new short[]{
		29,
		30,
		31
	};

	public static short[] spawnIds = new short[]{
		34,
		22,
		33,
		38,
		37
	};

	public static short[] bossIds = new short[]{
		27,
		35
	};

	public static short[] itemIds = new short[]{
		43,
		44,
		45
	};

	public static short[] potionIds = new short[]{
		15,
		14,
		13,
		20,
		19,
		18,
		17,
		16,
		21
	};



	private static short[] screenSpriteIds = new short[]{
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		11,
		50,
		51,
		52,
		53,
		54,
		55,
		56,
		57,
		58,
		59,
		60,
		61,
		64,
		65,
		66,
		67,
		104,
		109,
		110,
		111
	};


	public static short[] menuSpriteIds = new short[]{
		62,
		63,
		10
	};


	/**
	 * Linear scan, so the order of screenSpriteIds does not matter.
	 */
	public static boolean isScreenSprite(int id)
	{
		for(int i = screenSpriteIds.length -1; i >= 0; --i)
		{
			if(id == screenSpriteIds[i])
				return true;
		}
		return false;
	}

}
