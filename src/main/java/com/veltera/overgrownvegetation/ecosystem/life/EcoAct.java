package com.veltera.overgrownvegetation.ecosystem.life;

/**
 * Life-layer actions, each with its animation clip and whether it loops.
 */
public enum EcoAct {
	NONE(null, true),
	EAT("eat", true),
	REST("rest", true),
	STARTLE("startle", false),
	HIDE("hide", true),
	THREAT("threat", true),
	BASK("bask", true),
	ENTER_DEN("enter_den", false),
	EXIT_DEN("exit_den", false),
	COCOON("cocoon", false);

	/** Animation clip name, or null for NONE. */
	public final String clip;
	/** False = one-shot, true = looped while the action is held. */
	public final boolean loop;

	EcoAct(String clip, boolean loop) {
		this.clip = clip;
		this.loop = loop;
	}

	/** Index -> action; out-of-range indices give NONE. */
	public static EcoAct of(int index) {
		EcoAct[] all = values();
		return index >= 0 && index < all.length ? all[index] : NONE;
	}
}
