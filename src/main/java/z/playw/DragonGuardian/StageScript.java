package z.playw.DragonGuardian;

// opening dialog of each stage: {speaker text index, body text index} into Engine.texts
public final class StageScript {

	public static short[][][] dialogs = {
		{{84, 24}, {83, 25}, {84, 26}},
		{{83, 27}, {84, 28}, {83, 29}},
		{{84, 30}, {83, 31}, {84, 32}},
		{{83, 33}, {84, 34}, {83, 35}},
		{{84, 36}, {83, 37}, {84, 38}},
		{{83, 39}, {85, 40}, {83, 41}},
		{{84, 42}, {83, 43}, {85, 44}},
		{{85, 45}, {83, 46}, {84, 47}}
	};
}
