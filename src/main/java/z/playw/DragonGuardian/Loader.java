package z.playw.DragonGuardian;

import z.playw.j2me.util.ResourceLoader;

// sets up the static data that must exist before Mid.run()
public final class Loader {

	public static void init() {
		// One empty inner list, so enemyLists is never null and has an entry 0 before any stage
		// sets its own.
		Engine.enemyLists = new short[][] { {} };
		Enemy.loadSpriteTable(ResourceLoader.getInstance().loadData("sprites.dat"));
	}
}
