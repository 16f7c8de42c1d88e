import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
/*
 * Holds this canvas's user-facing text as static string tables: menus, shop and equipment labels,
 * item, equipment and skill names, and help and tip text. The arrays are read by index. Some
 * tables are parallel, so one index picks matching entries in each.
 */

	public int keyPressedd;
	/**
	 * Starts true for every new canvas.
	 */
	public boolean running = true;
	/** Set by DialogTask: whether the pay step of screen 35 was accepted. */
	boolean dialogAccepted;
	/** The mission the task panel shows (index into missionTexts). */
	int taskIndex;
	boolean storyFlag;
	boolean eventFlag;

	public static final String missionTexts[] = { "任務一：找到山洞,躲避巴姆的追殺。", "任務二：找到巴姆，並摧毀巴姆的陰謀！" };
	public static final String controlOptions[] = { "按動", "鍵跳過動畫" };
	public static final String helpText[] = {"\n\n故事背景：人族與龍族本已和平共處幾個世紀，一次人龍歡慶的宴會上龍王被害，人類國王被誣陷為兇手，龍族巴姆決定消滅人類，主角龍戰士帕索覺得事出有因，為了弄清事情真相，他站在了人類一邊......\n按鍵幫助：\n方向鍵及2、4、6、8鍵: 四方向行走\n左軟鍵：遊戲菜單、確定\n右軟鍵：系統功能表、取消\nOk和5鍵：砍殺\n0鍵：變身帕索\n1鍵：變身西塔\n3鍵：變身羅傑\n*鍵切換魔法\n#鍵使用魔法\n氣槽滿後，單擊7鍵，必殺\n",
			"\n開發(代理)廠商:\n範例軟體工作室\n客服電話:\n(02)12345678\n[星期一至星期五\nAM10:00至PM18:00]\n客服簡訊:\n0900000000\n(請概述一下您的問題)\n電腦攻略及官方網站:\nhttp://\nwww.game.example/\n" };
	/**
	 * Not final, so entries can be replaced at runtime. Entry 2 ends in a colon, leaving room for
	 * a value after it.
	 */
	public static String[] menuItems = { "新的開始", "舊的回憶", "聲音：", "遊戲幫助", "關於遊戲", "退出遊戲" };
	public static String noRecord = "沒有記錄";
	public static final String equipSlotNamesAlt[] = { "項鍊", "武器", "胸甲", "手指", "裝備" };
	public static final String shopNames[] = { "物品店鋪", "裝備店鋪" };
	public static final String buyOptions[] = { "買進", "取消" };
	public static final String sellOptions[] = { "賣出", "取消" };
	public static final String itemNames[] = { "神龙苹果", "珍珠琵琶", "金玉米", "牛排 ", "花露草", "四叶草 ", "天王草", "红莲草" };
	/**
	 * Sixteen names in one flat array, with no slot grouping stored here.
	 */
	public static final String equipmentNames[] = { "红绸头巾", "金头圈", "银头圈", "短刀", "铸铁宝剑", "玄铁宝剑", "八卦剑 ", "七星剑", "鹿质皮袄", "勇者皮袄", "黄金凯甲", "圣衣盔甲",
			"战神盔甲", "金色戒指", "蓝宝石戒指 ", "翡翠戒指" };
	/**
	 * Eight entries; the trailing comma adds no element. Index i matches row i of skillTable,
	 * which holds the same names in traditional characters.
	 */
	public static final String magicNames[] = { "护气功", "长生决", "霹雳斩", "日月神剑", "炎龙魔法", "水魔法 ", "地域魔龙", "如来魔骤", };
	public static final String levelUpMessages[] = { "下等級未達到，不可以升級", "可以升級" };
	public static final String[] skillInfoLabels = { "傷害：", "消耗魔法：", "最大等級：", "需要技能點：" };
	public static final String[] errorMessages = { "沒有足夠的技能點", "不可以升級！" };
	public static final String magicErrors[] = { "不能使用此法術！", "法力不夠！" };
	public static final String dragonHints[] = { "龍獸是不能得到", "羅傑的幫助的！" };
	public static final String[] detailLabels = { "屬性", "說明" };
	public static final String[] statLabels = { "生命", "力量", "防禦", "內力提升", "需要等級" };
	public static final String[] potionStatLabels = { "血", "內力" };
	/**
	 * No initializer, so this stays null until assigned, and indexing it before then throws
	 * NullPointerException.
	 */
	public static String[] unitNames;
	public static String[] extraLabels;
	public static String[] gameTips = { "遊戲提示，* 鍵: 切換魔法，# 鍵：使用當前選中魔法，5 鍵和OK鍵：攻擊敵人，7鍵：氣槽滿時可釋放必殺，0鍵：變身帕索、1鍵：變身西塔、3鍵：變身羅傑",
			"遊戲中記得按右軟鍵查看自己身上的隨身商店啊",
			"人族又發生戰爭了！",
			"魔龍帝國宮殿上空烏雲密佈，閃電交加，一場風暴即將而來！",
			"隨身商店裏的物品和裝備對我們和有幫助",
			"前方危機重重，要多加小心！"};
	/**
	 * Each row is a {name, description} pair, so [i][1] is the description for magicNames[i].
	 */
	public static final String skillTable[][] = { { "護氣功", "可以保護自己身體，強身健體。" }, { "長生決", "攻擊速度快！" },
			{ "霹靂斬", "攻擊範圍大，可有效攻擊敵人！" }, { "日月神劍", "強大的魔法攻擊，使敵人魔法減弱。" }, { "炎龍魔法", "爆發火山一樣的力量！" }, { "水魔法", "召喚水神，降低敵人攻擊力量！" },
			{ "地域魔龍", "神劍奪魂。" }, { "如來魔驟", "萬物皆臣服！" } };
	/**
	 * Eight column headers; the trailing comma does not create a ninth.
	 */
	public static final String itemColumnNames[] = { "ID", "道具名字", "生命", "力量", "防禦", "內力", "佩帶部位", "道具描述", };
/*
 * Declares the fields of a MIDP canvas that can also run as a Thread target: constant tables of
 * localized strings and integer rows, image and font handles, input flags, map, camera, menu and
 * battle counters, and fixed-size object pools. Static fields are shared by every instance and
 * keep their values for as long as the class stays loaded. Instance fields start again from their
 * initializers whenever a canvas is constructed. Static initializers run in declaration order, so
 * a derived value such as a font height must be declared below the font it reads.
 */


/**
 * Extending Canvas makes an instance a drawable MIDP screen, and implementing Runnable lets the
 * same instance be passed to a Thread.
 */

    /**
     * Every entry carries a leading or trailing space, or both, and these spaces appear verbatim
     * in any text built from the entries.
     */
    public static final String[] transformMessages = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ", "\u8b8a\u56de\u5230 ",
            "\u653b\u64ca: ", " \u9632\u79a6: "};

    /**
     * Holds three entries, so the only valid indices are 0 to 2.
     */
    public static final String[] shopCategories = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
            "\u8d2d\u4e70\u6280\u80fd"};

    /**
     * Sixteen rows of four strings each. Column 0 is the decimal form of the row's own position,
     * "0" through "15". Column 2 runs in blocks: rows 4–7, rows 8–12 and rows 13–15 each share an
     * identical value. Rows 0–2 share one value apart from trailing spaces, and row 3 differs from
     * rows 4–7 only by a trailing space, so an exact string comparison treats these as different.
     */
    public static final String[][] itemTable = {{"0", "\u7d05\u7da2\u982d\u5dfe ", "\u982d\u98fe\u7269",
            "\u4f69\u5e36\u98fe\u54c1\uff0c\u6548\u679c\u56e0\u4eba\u800c\u7570\uff0c\u540c\u6642\u4e5f\u662f\u8eab\u4efd\u7684\u8c61\u5fb5\u3002"},
            {"1", "\u91d1\u982d\u5708", "\u982d\u98fe\u7269",
            "\u7531\u96e3\u5f97\u4e00\u898b\u7684\u7d05\u5bf6\u77f3\u4e32\u806f\u505a\u6210\uff0c\u6975\u5176\u73cd\u8cb4\uff0c\u4e00\u822c\u70ba\u738b\u516c\u8cb4\u65cf\u6240\u6709\uff0c\u64da\u8aaa\u4f69\u5e36\u5f8c\u6709\u795e\u79d8\u6548\u679c\uff0c\u80fd\u63d0\u9ad8\u81ea\u8eab\u7684\u80fd\u529b\u3002"},
            {"2", "\u9280\u982d\u5708 ", "\u982d\u98fe\u7269",
            "\u7da0\u677e\u77f3\u70ba\u7a00\u4e16\u73cd\u5bf6\uff0c\u767e\u5e74\u96e3\u5c0b\uff0c\u4e32\u806f\u6210\u4e32\u7684\u66f4\u662f\u96e3\u5f97\u4e00\u898b\uff0c\u6709\u93ae\u9b42\u8f9f\u90aa\u7684\u4f5c\u7528\uff0c\u53ef\u4ee5\u6fc0\u767c\u81ea\u5df1\u8eab\u9ad4\u5167\u7684\u6f5b\u5728\u80fd\u91cf\u3002"},
            {"3", "\u77ed\u5200", "\u6b66\u5668 ",
            "\u6c5f\u6e56\u4fe0\u5ba2\u901a\u5e38\u6240\u4f69\u5e36\u7684\u5bf6\u528d\uff0c\u524a\u9435\u5982\u6ce5\uff0c\u7522\u81ea\u9f8d\u6cc9\uff0c\u7531\u6b64\u800c\u5f97\u540d\u3002"},
            {"4", "\u9444\u9435\u5bf6\u528d ", "\u6b66\u5668",
            "\u7528\u7a00\u6709\u7684\u70cf\u91d1\u6240\u9444\u9020\u7684\u528d\uff0c\u528d\u8eab\u6f06\u9ed1\u5149\u4eae\uff0c\u92d2\u5229\u7570\u5e38\uff0c\u96e3\u5f97\u4e00\u898b\uff0c\u662f\u5bf6\u528d\u4e2d\u7684\u4e0a\u54c1\u3002"},
            {"5", "\u7384\u9435\u5bf6\u528d ", "\u6b66\u5668",
            "\u7384\u9435\u4e43\u662f\u5929\u5916\u98db\u77f3\uff0c\u589c\u843d\u5165\u5730\u5f8c\u70ba\u4eba\u6240\u5c0b\u7372\uff0c\u767e\u5e74\u96e3\u5c0b\u3002\u9444\u6210\u5bf6\u528d\u5a01\u529b\u9a5a\u4eba\uff0c\u4e14\u5805\u56fa\u7570\u5e38\uff0c\u4f46\u81ea\u8eab\u91cd\u91cf\u6975\u5927\uff0c\u9808\u6b66\u529f\u9ad8\u5f37\u7684\u4eba\u624d\u80fd\u904b\u7528\u81ea\u5982\u3002"},
            {"6", "\u516b\u5366\u528d", "\u6b66\u5668",
            "\u6230\u570b\u50b3\u8aaa\u4e2d\u7684\u4e94\u628a\u540d\u528d\u4e4b\u4e00\uff0c\u70ba\u834a\u8efb\u523a\u6bba\u79e6\u738b\u800c\u5c08\u9580\u88fd\u4f5c\uff0c\u528d\u8eab\u77ed\u5c0f\uff0c\u4f46\u5a01\u529b\u9a5a\u4eba\u3002\u6301\u6b64\u528d\u8005\u6709\u842c\u592b\u4e0d\u7576\u4e4b\u52c7\u3002"},
            {"7", "\u4e03\u661f\u528d ", "\u6b66\u5668",
            "\u4e09\u570b\u540d\u76f8\u8af8\u845b\u4eae\u6240\u4f7f\u7528\u7684\u5bf6\u528d\uff0c\u528d\u8eab\u9444\u6709\u5317\u6597\u4e03\u661f\uff0c\u6bcf\u6b21\u523a\u51fa\u98a8\u96f7\u9663\u9663\uff0c\u5a01\u529b\u4e0d\u540c\u51e1\u97ff\uff0c\u53ef\u6bba\u7fa4\u6575\u65bc\u9808\u81fe\u4e4b\u9593\u3002"},
            {"8", "\u9e7f\u8cea\u76ae\u8956", "\u80f8\u7532",
            "\u4e00\u822c\u7684\u9632\u5177\u5546\u5e97\u51fa\u552e\u7684\u6700\u666e\u901a\u7684\u9632\u5177\uff0c\u9632\u79a6\u529b\u666e\u901a\u3002"},
            {"9", "\u52c7\u8005\u76ae\u8956", "\u80f8\u7532",
            "\u7531\u9435\u5320\u70ba\u4eba\u5c08\u9580\u5b9a\u5236\u7684\u76d4\u7532\uff0c\u80fd\u627f\u53d7\u8f03\u9ad8\u7684\u653b\u64ca\uff0c\u4f46\u7a7f\u8457\u7b28\u91cd\uff0c\u5f71\u97ff\u9748\u6d3b\u6027\uff0c\u4e26\u4e0d\u70ba\u5927\u773e\u6240\u559c\u6b61\u3002"},
            {"10", "\u9ec3\u91d1\u51f1\u7532", "\u80f8\u7532",
            "\u7531\u5bae\u5ef7\u5320\u4eba\u5c08\u9580\u7814\u7a76\u7684\u6230\u9b25\u7528\u76d4\u7532\uff0c\u9632\u79a6\u529b\u9ad8\uff0c\u7a7f\u8457\u9748\u6d3b\uff0c\u662f\u5c08\u9580\u4f9b\u8ecd\u968a\u7684\u5c07\u9818\u4f7f\u7528\u7684\u76d4\u7532\u3002"},
            {"11", "\u8056\u8863\u76d4\u7532", "\u80f8\u7532",
            "\u9632\u79a6\u529b\u6975\u9ad8\uff0c\u64da\u50b3\u8aaa\u9084\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6230\u9b25\u529b\u7684\u6548\u679c\uff0c\u662f\u74e6\u5d17\u8ecd\u982d\u9818\u7fdf\u8b93\u66fe\u7d93\u4f7f\u7528\u904e\u7684\u76d4\u7532\uff0c\u5f8c\u70ba\u4eba\u6240\u76dc\uff0c\u4e0d\u660e\u53bb\u5411\u3002"},
            {"12", "\u6230\u795e\u76d4\u7532", "\u80f8\u7532",
            "\u5916\u8868\u666e\u901a\uff0c\u50b3\u8aaa\u70ba\u5973\u5aa7\u7528\u88dc\u5929\u77f3\u70ba\u4f0f\u7fb2\u88fd\u4f5c\u7684\u76d4\u7532\uff0c\u7a7f\u6234\u5f8c\u6709\u8a31\u591a\u795e\u79d8\u7684\u6548\u679c\uff0c\u6b77\u4ee3\u5e1d\u738b\u90fd\u5728\u5c0b\u627e\uff0c\u4f46\u59cb\u7d42\u6c92\u6709\u4efb\u4f55\u7dda\u7d22\u3002"},
            {"13", "\u91d1\u8272\u6212\u6307 ", "\u624b\u6307",
            "\u7528\u4e0a\u7b49\u7fe1\u7fe0\u6240\u52a0\u5de5\u6210\u7684\u6212\u6307\uff0c\u4f69\u5e36\u5f8c\u53ef\u4ee5\u589e\u52a0\u7cbe\u529b\u3002"},
            {"14", "\u85cd\u5bf6\u77f3\u6212\u6307 ", "\u624b\u6307",
            "\u65b0\u7586\u548c\u7530\u6240\u7522\u4e0a\u7b49\u767d\u7389\u52a0\u5de5\u800c\u6210\uff0c\u5341\u5206\u540d\u8cb4\uff0c\u80fd\u63d0\u9ad8\u4f7f\u7528\u8005\u7684\u6c23\u8840\u503c\uff0c\u4f7f\u5176\u7cbe\u529b\u65fa\u76db\u3002"},
            {"15", "\u7fe1\u7fe0\u6212\u6307 ", "\u624b\u6307",
            "\u73cd\u8cb4\u7684\u746a\u7459\u88fd\u4f5c\u6212\u6307\uff0c\u64da\u8aaa\u6709\u5f88\u591a\u6548\u679c\uff0c\u80fd\u4f7f\u4eba\u7cbe\u795e\u632f\u596e\uff0c\u63d0\u9ad8\u653b\u64ca\u529b\u3002"}};

    /**
     * Eight rows of three strings each. Column 1 holds the same value in every row.
     */
    public static final String[][] potionTable = {{"\u795e\u9f8d\u860b\u679c", "\u4f7f\u7528\u7269\u54c1",
            "\u4e16\u4e0a\u7f55\u898b\u4e00\u7a2e\u767e\u5e74\u6c34\u679c\uff0c\u80fd\u8fc5\u901f\u6062\u5fa9\u8840\u6c23\u3002"},
            {"\u73cd\u73e0\u7435\u7436", "\u4f7f\u7528\u7269\u54c1",
            "\u6b64\u7a2e\u679c\u5b50,\u767e\u5e74\u624d\u7d50\u4e00\u6b21\uff0c\u6062\u5fa9\u4eba\u9ad4\u8840\u6c23\uff0c\u6548\u679c\u975e\u5e38\u986f\u8457,\u6bd4\u5927\u860b\u679c\u66f4\u4f73\u3002"},
            {"\u91d1\u7389\u7c73", "\u4f7f\u7528\u7269\u54c1",
            "\u5927\u88dc\u4e4b\u7269,\u529f\u6548\u662f\u666e\u901a\u7389\u7c73\u7684\u5343\u500d\uff0c\u6709\u88dc\u8db3\u4eba\u9ad4\u8840\u6c23\u4e4b\u529f\u6548\u3002"},
            {"\u725b\u6392", "\u4f7f\u7528\u7269\u54c1",
            "\u63a1\u7528\u9ad8\u8d85\u7684\u6280\u8853,\u505a\u51fa\u7684\u5f37\u8eab\u5065\u9ad4\u4e4b\u7269\u54c1"},
            {"\u82b1\u9732\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u56de\u5fa9\u9ad4\u529b\uff0c\u4f7f\u4eba\u7cbe\u795e\u723d\uff0c\u767c\u63ee\u66f4\u5927\u7684\u5a01\u529b\u3002"},
            {"\u56db\u8449\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u53ef\u4ee5\u8fc5\u901f\u6062\u5fa9\u9ad4\u6c23\uff0c\u6548\u679c\u66f4\u597d\u3002"},
            {"\u5929\u738b\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u85e5\u4e2d\u738b\u540e\uff0c\u662f\u767e\u5e74\u4e00\u5f97\u7684\u5bf6\u85e5\u3002"},
            {"\u7d05\u84ee\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u975e\u5e38\u73cd\u8cb4\u7684\u85e5\u8349,\u662f\u8349\u85e5\u4e2d\u7684\u6975\u54c1,\u53ef\u4ee5\u8fc5\u901f\u6062\u5fa9\u9b54\u529b\u3002"}};

    public boolean dirty;

    public static int savedFrameCounter;

    public int hitIndex;

    /**
     * All eight values fall within 0–15, the row range of itemTable and itemIndexMap.
     */
    public static final byte[] equipSlots2 = {0, 1, 3, 4, 8, 9, 10, 13};

    /**
     * All five values fall within 0–5, which is inside the row ranges of both itemTable and
     * potionTable.
     */
    public static final byte[] commonItemIds = {0, 1, 3, 4, 5};

    /**
     * Sixteen rows of seven ints each, sorted by column 0. That column is 0 for rows 0–2, 1 for
     * rows 3–7, 2 for rows 8–12 and 3 for rows 13–15. Within each block the last column starts at
     * 0 and never decreases. For example, block 2 gives 0, 4, 6, 12, 30.
     */
    public static final int[][] monsterStats = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 2}, {0, 20, 0, 20, 20, 80, 10},
            {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 1}, {1, 0, 40, 0, 0, 50, 5}, {1, 0, 60, 0, 0, 80, 10},
            {1, 0, 100, 0, 0, 120, 16}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 4}, {2, 30, 0, 40, 10, 40, 6},
            {2, 60, 0, 60, 20, 80, 12}, {2, 100, 0, 80, 40, 130, 30}, {3, 8, 0, 20, 0, 20, 0}, {3, 15, 0, 20, 10, 0, 7},
            {3, 30, 0, 20, 25, 0, 13}};

    /**
     * Eight rows of six ints each. Rows 0–3 have 0 in column 0 and are nonzero only in columns 1
     * and 5. Rows 4–7 have 1 in column 0 and are nonzero only in columns 4 and 5. Column 5 rises
     * within each block: 10, 20, 30, 40, then 15, 20, 30, 35.
     */
    public static final int[][] shopPrices = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30},
            {0, 100, 0, 0, 0, 40}, {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30},
            {1, 0, 0, 0, 80, 35}};

    /**
     * Eight rows of four ints each. Column 0 strictly increases down the rows: 0, 30, 35, 40, 50,
     * 60, 70, 80.
     */
    public static final int[][] levelTable = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
            {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};

    /**
     * These static byte fields hold only -128..127 and start at 0 until assigned, and that value
     * is shared by every canvas instance.
     */
    public static byte panelSide;

    /**
     * The held-key flags are per instance and start false.
     */
    public boolean upOrRightHeld;

    public boolean downOrLeftHeld;

    public boolean leftHeld;

    public boolean downOrRightHeld;

    public boolean inputLocked;

    public boolean actionHeld;

    public boolean okHeld;

    public boolean cancelHeld;

    /**
     * Uses the MIDP constants FACE_SYSTEM, STYLE_BOLD and SIZE_LARGE. Unlike the fonts below, it
     * is an instance field and is not final.
     */
    public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public static final Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Requested with exactly the same face, style and size as baseFont, so fontHeight and
     * mediumFontHeight come from identically specified fonts.
     */
    public static final Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * This is not a compile-time constant; it is computed during class initialization. It works
     * only because baseFont is declared above it; declared earlier, it would read a null font.
     */
    public static final int fontHeight = baseFont.getHeight();

    public static final int mediumFontHeight = altFont.getHeight();

    /**
     * The initializer runs once, when the class loads, not per instance. A value set by one canvas
     * stays visible to any later canvas.
     */
    public static boolean stopped = false;

    private Thread gameThread;

    public static long frameDelay;

    /**
     * currentScene and coPack share the ResPack type but are separate references, so assigning one does
     * not change the other.
     */
    public static ResPack currentScene;

    public static ResPack coPack;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * A single generator shared by all code reading this static field, so every draw advances the
     * same sequence.
     */
    public static Random random = new Random();

    public static Image bgImage;

    public static Image[] backgroundImages;

    public static Image arrowImage2;

    public static Image bgImage2;

    public static Image deadImage;

    public static String[] menuText;

    public int cursorX;

    public int lineOffset;

    public int charIndex;

    public int menuMode;

    public static Image attackImage;

    public static Image daoImage;

    public static Image splashImage;

    public static Image[] frames;

    public static Image[] buttonImages;

    public static Image[] hpBarImages;

    public static Image minimapImage;

    public static Image loadIcon;

    public static Image[] roleMenuImages;

    public static Image[] battleImages;
    public static Image[] skillImages;
    public static Image[] mapImages;

    public static Image portraitImage;
    public static Image roleStatusImage;
    public static Image numberImage;
    public static Image slotImage;
    public static Image boxIndexImage;
    public static Image armImage;
    public static Image coinImage;
    public static Image[] actionIcons;
    public static Image equipImage;
    public static Image equipScreenImage;
    public static Image[] portraitImages;
    public static Image[] iconImages;
    public static byte currentLevel = 1;
    /**
     * currentLevel and countdown are static, so their starting values 1 and 400 apply only at
     * class load and are not restored when a new canvas is created.
     */
    public static int countdown = 400;

    public byte dayPhase = 0;

    /**
     * Null until assigned; it has no initializer.
     */
    public static byte[] spriteData;

    public static byte statCap = 28;

    public Image backBuffer;

    /**
     * actors and effects each hold 200 slots, so valid indices are 0–199. unitCount and effectCount
     * are plain ints with no declared link to that bound.
     */
    public static Actor player;
    public static int unitCount;

    public static int unitCursor;

    public static Effect[] effects = new Effect[200];
    public byte speed2 = 2;
    public int cameraY;

    public int mapWidth;
    public int tileWidth;
    public int tileHeight;
    public int drawCols;
    public int drawRows;

    public static byte fadeLevel;

    /**
     * The two arrays are allocated once, from cacheSize, at class initialization. Because
     * cacheSize is not final, changing it later does not resize them. cacheKeys[i] and
     * cacheImages[i] pair by index and stay null until filled.
     */
    public static byte cacheSize = 20;
    public static String[] cacheKeys = new String[cacheSize];
    public static Image[] cacheImages = new Image[cacheSize];

    public int loopIndex;
    public int collisionIndex;
    public boolean blocked;
    public boolean collided;
    public int readPos;
    public int lastTileIndex;
    public String tilesetName;
    public int lastUnitId;

    public int lineSpacing = 6;
    public boolean ready = true;
    public int menuCursor2 = 0;

    public static String[] menuLines;
    /**
     * Initialized after fontHeight in textual order. For example, with a fontHeight of 16 the
     * result is 16 × 5 + 26 = 106.
     */
    public static final int menuHeight = fontHeight * 5 + 26;

    public static int dialogWidth;

    public static int dialogHeight;

    public int loadStep;
    public int hudY;

    public boolean facingLeft;
    public boolean facingUp;
    public int currentKey;
    public int animTick;

    public long lastUpdate;
    public long elapsedTime;
    /**
     * A javax.microedition.media.Player, which stays null until one is assigned.
     */
    public Player bgmPlayer;

    public Image backgroundImage;

    /**
     * Both Graphics references are static, so every instance reads whichever context was assigned
     * most recently.
     */
    public static Graphics bufferGraphics;

    public static Graphics graphics;

    public int lastStartCol;

    public int lastStartRow;

    public int damageTaken;

    public int lastEndRow;

    public int bufferWidth;

    public int bufferHeight;

    public boolean redrawAll;

    public static int deviceType;

    /**
     * Parallel to keyCodeMap, with seven entries each, so entry i here pairs with entry i there.
     * keyCodeMap holds -1 through -7 in order.
     */
    public static final byte[] keyCodeSrc = {1, 6, 2, 5, 20, 22, 21};

    public static final byte[] keyCodeMap = {-1, -2, -3, -4, -5, -6, -7};

    /**
     * The panels are null until assigned, and each canvas instance has its own set.
     */
    public Panel hudPanel;
    public Panel menuPanel;
    public Panel roleInfoPanel;
    public Panel battleWindow;
    public Panel armPanel;
    public Panel battlePanel;
    public Panel bagPanel;

    /**
     * equipSlotX and equipSlotY are parallel seven-entry arrays. As instance initializers they are rebuilt
     * for each canvas, so changes made in one instance never reach another.
     */
    public int[] equipSlotX = {68, 21, 67, 114, 45, 74, 103};
    public int[] equipSlotY = {18, 48, 83, 46, 145, 145, 145};

    public int textOffsetX = 72;
    public int textOffsetY = 55;
    /**
     * A jagged table: row 0 has 9 entries and row 1 has 10. Both rows are in ascending order, and
     * their values span 0–15.
     */
    public static final byte[][] equipSlots = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15}};

    /**
     * An identity map, where entry i equals i for i in 0–7, so a lookup through it returns its own
     * index.
     */
    public static final byte[] lightLevels = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Another identity map, with 16 entries, the same count as the rows of itemTable.
     */
    public static final byte[] itemIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * These static byte arrays are null until assigned, so they must be created before any element
     * is read.
     */
    public static byte[] statBytes;

    public static byte[] bagItems;

    public static byte[] inventory;
    public static byte[] itemBytes;

    public static byte[] bagSlots;
    public static byte[] bagFlags;
    public static byte[] buffBytes;
    /**
     * These static cursor and base indices start at 0 and are shared across instances.
     */
    public static int armIndex;
    public static int equipBase;
    public static int skillStep;

    public static int confirmState;

    public static int armorBase;

    public static int accCursor;

    public static int accBase;

    public boolean firstStart = true;

    public int scrollOffset = 0;

    /**
     * Starts negative at -4, unlike the zero-initialized offsets around it.
     */
    public int animOffset = -4;

    public static int menuDepth = 0;

    public boolean animating = true;

    public boolean confirmReady = false;

    public int maxObjects;

    public int menuOffsetY;

    public int waitTicks;

    public static int currentMode;

    /**
     * One hundred slots, all null until written. The field is private, so only this class can
     * reach it.
     */
    private static String[] debugLog = new String[100];
    private static int traceLevel;
    private static int frameSkip;

    /**
     * Fifty Item slots, null until filled; tickCount and savedRoleCount below start at 0.
     */
    private static Item[] pendingItems = new Item[50];
    private static int tickCount;
    private static int savedRoleCount;
/*
 * Runs the game's frame loop on its own thread and interprets a line-based script that loads maps,
 * shows dialogs, places and moves actors and keeps integer variables. Each pass of run() advances
 * the script by one line, counts down any frame wait, processes input, then updates either the
 * loading sequence or the in-game movement and actor pass, depending on screenState. It then repaints
 * and spins until frameReady becomes nonzero before sleeping out the rest of paintInterval.
 * loadScript splits a script into the static scriptArgs array, and executeCommand dispatches each
 * line on its first character, with comma-separated arguments resolved against the
 * case-insensitive gameVars table. currentMode links the two sides: 3 runs lines, 4 pauses for
 * movement or waiting, and 5 means the script has ended.
 */


	public static final String[] selectChoices = { "\u6309\u52d5",
			"\u9375\u8df3\u904e\u52d5\u756b" };
	public static final String[] statusAdjust = { "\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
			"\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: " };
	public static String blankChar = "\u6c92\u6709\u8a18\u9304";
	public static final String[] statNames2 = { "\u7269\u54c1\u5e97\u92ea",
			"\u88dd\u5099\u5e97\u92ea" };
	public static final String[] shopActions = { "\u8d2d\u4e70\u7269\u54c1",
			"\u8d2d\u4e70\u88c5\u5907", "\u8d2d\u4e70\u6280\u80fd" };
	public static final String[] onOffOptions = { "\u95dc", "\u958b" };
	public static final String[] upgradeMessages = {
			"\u4e0b\u7b49\u7d1a\u672a\u9054\u5230\uff0c\u4e0d\u53ef\u4ee5\u5347\u7d1a",
			"\u53ef\u4ee5\u5347\u7d1a" };
	public static final String[] equipStatNames = { "\u5c6c\u6027", "\u8aaa\u660e" };
	public static final String[] lowerStatNames = { "\u8840", "\u5167\u529b" };
	public static final byte[] equipSlotIndices = { 0, 1, 3, 4, 8, 9,
			10, 13 };
	public static final int[][] skillSlots2 = {
			{ 0, 30, 6, 2 }, { 30, 20, 4, 6 }, { 35, 25, 6, 8 },
			{ 40, 30, 5, 10 }, { 50, 35, 4, 13 }, { 60, 40, 5, 15 },
			{ 70, 45, 5, 20 }, { 80, 30, 6, 30 } };
	public static byte phase;
	public static byte subState;
	public boolean hasImages;
	public static final Font blankFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
	private Thread thread;
	public static long paintInterval;
	public static ResPack pack1;
	public static ResPack pack2;
	public static int viewportHeight;
	public static Random rnd = new Random();
	public static Image logoImg;
	public static Image[] statusImages;
	public static Image[] titleExtras;
	public static Image numBox;
	public static Image imgGreen;
	public static int actorCount;
	public static int effectCount;
	/**
	 * Fixed pools of 200; actorCount and effectCount give how many leading slots the frame loop
	 * visits.
	 */
	public static Actor[] actors = new Actor[200];
	public int curMapWidth;
	public int musicVolume = 0;
	public int loadPhase;
	public int maxChar;
	public long lastTime;
	public static int musicPlaying;
	public static int battleState;
	/**
	 * Handshake with painting: run() sets it to 0 after each repaint and spins until it becomes
	 * nonzero.
	 */
	public static int readyForNextFrame = 0;
	public boolean hasRecord = false;
	public int scrollSpeed;
	/**
	 * 3 executes lines, 4 is set by startMove and by a later 'J' wait, and 5 marks the end of the
	 * script.
	 */
	public static int scriptState;
	/**
	 * At most 100 script lines, filled by loadScript; scriptLen counts the used slots and
	 * curScriptLine is the next line to run.
	 */
	private static String[] scriptArgs = new String[100];
	private static int scriptLen;
	private static int curScriptLine;
	/**
	 * At most 50 variables; callStackTop is the next free slot for addVariable and stays equal to
	 * gameVarCount.
	 */
	private static Item[] gameVars = new Item[50];
	private static int callStackTop;
	private static int gameVarCount;
	public boolean documentActive = false;
	public boolean tipsDisabled;
	public int speedLevel = 5;
	public int tipTick;
	public boolean spawnUnits;
	public boolean scriptedMove;
	public int moveDir;
	public int moveTick;
	public int lastMoveTick;
	public int movingUnitId;
	public int activeFx = -1;
	public int pauseFrames = 0;
	public String scriptName = "";
	public long startTicks;
	public long currentFrameTime;
	public int waitCounter;
	public int waitLimit;
	public boolean waiting;
	/**
	 * A script 'L' command sets this to false.
	 */
	public static boolean scriptFlag;
	public Image fallbackMenuImage;

	/**
	 * Loads eleven images /m0.png to /m10.png and both menu images from /ma.pak, then starts
	 * music, refreshes hasRecord and resets the menu state. The currentScene reference is dropped once
	 * its images are read.
	 */
	public void loadStatusImages() {
		animFrame = 0;
		logoImg = null;
		currentScene = new ResPack("/ma.pak");
		menuImages = new Image[11];
		for (int i = 0; i < menuImages.length; i++)
			menuImages[i] = currentScene.loadImage("/m" + i + ".png");
		if (fallbackMenuImage == null) {
			try {
				// Read straight from the application's resources rather than from the pack; a
				// failure leaves it null.
				fallbackMenuImage = Image.createImage("/m0.png");
			} catch (Exception e) {
			}
		}
		{
			titleExtras = new Image[2];
			titleExtras[0] = currentScene.loadImage("/menu0.png");
			titleExtras[1] = currentScene.loadImage("/menu1.png");
		}
		playMusic();
		checkRecord();
		curtainY = 0;
		bannerY = screenHeight;
		scrollSpeed = -10;
		menuCursor = 0;
		currentScene = null;
		screenState = 2;
	}

	/**
	 * The "ROLE" store is created if absent; any exception leaves hasRecord as it was.
	 */
	public void checkRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("ROLE", true);
			if (store.getNumRecords() > 0) {
				hasRecord = true;
				System.out.println("haveRecord");
			} else {
				hasRecord = false;
				System.out.println("NORecord");
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Linear search that returns the first match, so a name declared twice always resolves to its
	 * earlier slot.
	 */
	public final int findVariableIndex(String name) {
		for (int i = 0; i < gameVarCount; i++)
			if (gameVars[i].name.toLowerCase().compareTo(
					name.toLowerCase()) == 0)// equalsIgnoreCase
				return i;
		return -1;
	}

	/**
	 * Operators are tried in the fixed order < = > ! ] [, and the first one present splits the
	 * string, with ] meaning >= and [ meaning <=. For "hp]10", none of the first four occur, so op
	 * is 4 and the result is hp >= 10. The left side is only ever read as a variable, so a missing
	 * one counts as -1. A right side whose lookup gives -1 is parsed as a number.
	 */
	public final boolean evalComparison(String str) {
		String s1, s2;
		int v1, v2;

		// find out which operator used
		String ops[] = { "<", "=", ">", "!", "]", "[" };
		int op = 0;
		int pos = -1;
		for (int i = 0; i < ops.length; i++) {
			pos = str.indexOf(ops[i]);
			if (pos >= 0) {
				op = i;
				break;
			}
		}
		// A condition with no operator is false.
		if (pos == -1)
			return false;

		// get left-hand side value
		s1 = str.substring(0, pos);
		v1 = getVariableValue(s1);

		// get right-hand side value
		s2 = str.substring(pos + 1, str.length());
		v2 = getVariableValue(s2);
		if (v2 == -1)
			v2 = parseInt(s2);

		// evaluate
		switch (op) {
		case 0:
			return v1 < v2;
		case 1:
			return v1 == v2;
		case 2:
			return v1 > v2;
		case 3:
			return v1 != v2;
		case 4:
			return v1 >= v2;
		case 5:
			return v1 <= v2;
		}
		return true;
	}

	/**
	 * Only one connective is handled, and && is looked for before ||. The character just before
	 * the operator is cut off, so conditions are written with a space there: "a=1 && b=2" yields
	 * "a=1" and "b=2".
	 */
	public final boolean evalCondition(String str) {
		String ops[] = { "&&", "||" };
		String s1, s2;
		int pos = -1;
		int op = -1;
		for (int i = 0; i < ops.length; i++) {
			pos = str.indexOf(ops[i]);
			if (pos >= 0) {
				op = i;
				break;
			}
		}
		if (op >= 0) {
			s1 = str.substring(0, pos - 1).trim();
			s2 = str.substring(pos + 2, str.length()).trim();
			if (op == 0)
				return evalComparison(s1) && evalComparison(s2);
			else
				return evalComparison(s1) || evalComparison(s2);
		} else
			return evalComparison(str);
	}

	/**
	 * Only the four diagonal names map to 5 to 8; any other text gives 7, the same as "d_l".
	 */
	public int parseDirection(String str) {
		int ret = 7;
		if (str.compareTo("u_l") == 0)
			ret = 5;
		else if (str.compareTo("u_r") == 0)
			ret = 6;
		else if (str.compareTo("d_l") == 0)
			ret = 7;
		else if (str.compareTo("d_r") == 0)
			ret = 8;
		return ret;
	}

	/**
	 * A missing name and a variable holding -1 both return -1, and callers treat both as "not a
	 * variable".
	 */
	public final int getVariableValue(String name) {
		for (int i = 0; i < gameVarCount; i++)
			if (gameVars[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0)// equalsIgnoreCase
				return gameVars[i].value;
		return -1;
	}

	/**
	 * Throws NumberFormatException on non-numeric text, which runScript catches to skip the line.
	 */
	public static int parseInt(String str) {
		return Integer.valueOf(str);
	}

	/**
	 * Drops the command character, trims, and appends a comma so the last argument also ends with
	 * a separator. For "E hero,u_l,3", argument 2 is "u_l". Returns null when nothing follows the
	 * command character.
	 */
	public final String getArg(String command, int num) {
		command = new String(command.substring(1, command.length()).trim());
		if (command.length() <= 0)
			return null;
		else
			return getToken(command + ",", num, ",");
	}

	/**
	 * Case-insensitive "true" gives true, and any other text gives false.
	 */
	public final boolean getBoolArg(String cmd, int n) {
		if (getArg(cmd, n).toLowerCase().compareTo("true") == 0)
			return true;
		else
			return false;
	}

	/**
	 * A name found in the variable table gives that variable's value; otherwise the argument text
	 * is parsed as a number.
	 */
	public final int getIntArg(String cmd, int n) {
		String name = getArg(cmd, n).trim();
		int pos = findVariableIndex(name);
		if (pos >= 0)
			return getVariableValue(name);
		else
			return parseInt(name);

	}

	/**
	 * n is 1-based. With getToken("a,b,c,", 2, ","), the start is 2 and the end is 3, giving "b".
	 * Asking past the last separator makes the start -1, and substring throws.
	 */
	public static String getToken(String str, int n, String sep) {
		int start = findTokenStart(str, n, sep);
		int end = findTokenEnd(str, n, sep);
		return new String(str.substring(start, end));
	}

	// Start of the n-th (1-based) token, or -1 if there are fewer separators.
	public static int findTokenStart(String str, int n, String sep) {
		if (n == 1) {
			return 0;
		}
		int from = 0;
		int count = 1;
		do {
			int k = str.indexOf(sep, from);
			if (k == -1) {
				return -1;
			}
			count++;
			from = k + sep.length();
		} while (count != n);
		return from;
	}

	/**
	 * Index of the n-th separator, or the string length when there are fewer.
	 */
	public static int findTokenEnd(String str, int n, String sep) {
		int count = 0;
		int from = 0;
		while (true) {
			int k = str.indexOf(sep, from);
			if (k == -1) {
				return str.length();
			}
			count++;
			if (count == n) {
				return k;
			}
			from = k + sep.length();
		}
	}

	/**
	 * Runs at most one line per call. A '1' line loads a new script, and clearScript inside it
	 * resets curScriptLine to 0, so the index is not advanced afterward; a '1' line that loads no
	 * script steps past itself.
	 */
	public final void runScript() {
		try {
			if (currentMode == 3) {
				if (curScriptLine < scriptLen) {
					if (scriptArgs[curScriptLine].charAt(0) == '1')
						executeCommand(scriptArgs[curScriptLine]);
					else {
						executeCommand(scriptArgs[curScriptLine]);
						curScriptLine++;
					}

				} else {
					clearScript();
					currentMode = 5;
				}

			}
		} catch (Exception e) {
			// skip the faulty line and go on
			curScriptLine++;
			runScript();
		}
	}

	// Runs one script line; the first character selects the command.
	public final void executeCommand(String cmd) {
		// Label lines such as "start:" do nothing; they are only targets for jumpToLabel.
		if (cmd.charAt(cmd.length() - 1) == ':')
			return;
		System.out.println("CID:" + (int) cmd.charAt(0) + "[" + cmd + "]");
		switch (cmd.charAt(0)) {
		case '0':
			loadStage(getArg(cmd, 1));
			break;
		case '1':
			chatText = getArg(cmd, 1);
			if (!loadScript(currentScene, chatText))
				curScriptLine++;
			break;
		case '2':
			startLevel(getArg(cmd, 1));
			break;
		case '3':
			loadMap(getArg(cmd, 1), getArg(cmd, 2));
			break;
		case '4':
			addUnit(getIntArg(cmd, 1), parseDirection(getArg(cmd, 2).toLowerCase()),
					getIntArg(cmd, 3), getIntArg(cmd, 4), getArg(cmd, 5), getArg(cmd, 6));
			break;
		case '5':
			player.setDirection(parseDirection(getArg(cmd, 1).toLowerCase()));
			break;
		case '6':
			findUnitById(getIntArg(cmd, 1)).facing = (byte) parseDirection(getArg(cmd, 2).toLowerCase());
			break;
		case '7':
			finishLoading();
			break;
		case '8':
			resetView(getIntArg(cmd, 1), getIntArg(cmd, 2));
			break;
		case '9':
			startDialog(getArg(cmd, 1), getArg(cmd, 2), getIntArg(cmd, 3));
			break;
		// Form is ":name=expr". The first of + - * / % found anywhere splits the right side, so
		// ":gold=gold+10" reads gold, adds 10 and stores the sum. Division or remainder by zero
		// prints an error and stores 0. The target must already be declared with '?'.
		case ':': // assignment / arithmetic
		{
			String ops[] = { "+", "-", "*", "/", "%" };
			cmd = cmd.substring(1, cmd.length());
			String varName = getToken(cmd, 1, "=").trim();
			int pos = findVariableIndex(varName);
			int eqPos = cmd.indexOf('=');
			int opPos = 0;
			int opIndex = -1;
			for (int i = 0; i < ops.length; i++) {
				opPos = cmd.indexOf(ops[i]);
				if (opPos >= 0) {
					opIndex = i;
					break;
				}
			}
			if (opIndex >= 0) {
				String leftVar = cmd.substring(eqPos + 1, opPos).trim();
				String rightVar = cmd.substring(opPos + 1, cmd.length()).trim();

				int x = getVariableValue(leftVar);
				if (x == -1)
					x = parseInt(leftVar);
				int y = getVariableValue(rightVar);
				if (y == -1)
					y = parseInt(rightVar);

				int ret = 0;
				switch (opIndex) {
				case 0:
					ret = x + y;
					break;
				case 1:
					ret = x - y;
					break;
				case 2:
					ret = x * y;
					break;
				case 3: {
					if (y != 0)
						ret = x / y;
					else
						System.out.println("cmd error!");
				}
					break;
				case 4: {
					if (y != 0)
						ret = x % y;
					else
						System.out.println("cmd error!");
				}
					break;
				}
				gameVars[pos].value = ret;

			} else {
				String varVal = cmd.substring(eqPos + 1, cmd.length()).trim();
				if (findVariableIndex(varVal) >= 0)
					gameVars[pos].value = getVariableValue(varVal);
				else
					gameVars[pos].value = parseInt(varVal);
			}
		}
			break;
		// When the condition is false, curScriptLine stops on the next line that is exactly "<",
		// and runScript's increment then moves past it. When it is true, the lines that follow run
		// normally and the "<" line is a no-op.
		case ';': // condition: when false, skip ahead to the next "<" line
			String condition = getArg(cmd, 1);
			if (!evalCondition(condition)) {
				for (int i = curScriptLine; i < scriptLen && scriptArgs[i].compareTo("<") != 0; i++) {
					curScriptLine++;
					loadStep++;
				}
			}
			break;
		case '<':
			break;
		// curScriptLine lands on the label line itself, and runScript's increment resumes
		// execution just after it.
		case '=': // jump to label
			this.jumpToLabel(getArg(cmd, 1));
			break;
		case '>': // end of script
			currentMode = 5;
			clearScript();
			break;
		// No duplicate check: redeclaring a name appends a new slot, but lookups keep finding the
		// first one.
		case '?': // declare variable
			addVariable(getArg(cmd, 1), getIntArg(cmd, 2));
			break;
		case '@':
			addUnitSimple(getIntArg(cmd, 1), parseDirection(getArg(cmd, 2).toLowerCase()),
					getIntArg(cmd, 3), getIntArg(cmd, 4), getArg(cmd, 5).toLowerCase());
			break;
		// A second argument of "true" clears removed; anything else sets it.
		case 'A': // remove or restore an actor
		{
			Actor obj = this.findUnitByName(getArg(cmd, 1).toLowerCase());
			obj.removed = !getBoolArg(cmd, 2);
		}
			break;
		case 'B':
		{
			Actor obj = this.findUnitByName(getArg(cmd, 1).toLowerCase());
			obj.visible = getIntArg(cmd, 2) != 0;
		}
			break;
		case 'C':
			this.showNotice(getArg(cmd, 1), getBoolArg(cmd, 2));
			break;
		case 'D':
			spawnUnits = getBoolArg(cmd, 1);
			break;
		// startMove switches to state 4, so the script halts until run() finishes the steps and
		// sets state 3 again.
		case 'E': // move an actor
		{
			Actor obj = this.findUnitByName(getArg(cmd, 1).toLowerCase());
			this.movingUnitId = obj.id;
			int dir = parseDirection(getArg(cmd, 2).toLowerCase());
			int tiles = getIntArg(cmd, 3);
			this.startMove(dir, tiles);

		}
			break;
		case 'F':
			pauseFrames = getIntArg(cmd, 1);
			break;
		case 'G': // restart
		{
			this.clearGame(true);
			this.loadStatusImages();
		}
			break;
		case 'N': // mission complete
			openMessage(-1);
			break;
		case 'H':
		{
			this.startTransition(0);
			this.loadHitEffect(0);
		}
			break;
		case 'I':
			this.startTransition(2);
			break;
		// run() increments waitCounter once per frame, starting in this same frame, and restores
		// state 3 once it exceeds waitLimit; an argument of 2 resumes after the third count.
		case 'J': // wait a number of frames
			waiting = true;
			waitCounter = 0;
			waitLimit = getIntArg(cmd, 1);
			currentMode = 4;
			break;
		case 'K':
			this.loadHitEffect(1);
			break;
		case 'L':
			hitEffectFirst = false;
			break;
		case 'M': // open trade grid 25 (items) or 26 (equipment)
			openTrade(getIntArg(cmd, 1));
			break;
		default:
			System.out.println("run command");
			break;
		}
		// Counts executed lines, leaving out jumps, map loads and script loads. When the following
		// line is a '7' command, the count is set to loadTotal - 1, one below the script's line
		// count.
		if (cmd.charAt(0) != '=' && cmd.charAt(0) != '0' && cmd.charAt(0) != '1')
			loadStep++;
		if (curScriptLine + 1 <= scriptLen - 1)
			if (scriptArgs[curScriptLine + 1].charAt(0) == '7')
				loadStep = loadTotal - 1;

	}

	/**
	 * lastMoveTick is the last moveTick that still moves. With tileWidth 16, a unit speed of 4 and 2
	 * tiles, it is 2*4-1 = 7, so ticks 0 to 7 give 8 steps. The hero (index 0) keeps its facing
	 * here.
	 */
	public void startMove(int moveDir, int tiles) {
		this.moveDir = moveDir;
		moveTick = 0;
		int unitSpeed = this.findUnitById(this.movingUnitId).speed;
		if (this.movingUnitId != 0)
			this.findUnitById(this.movingUnitId).facing = (byte) moveDir;
		this.lastMoveTick = (tiles * (tileWidth / unitSpeed)) - 1;
		this.scriptedMove = true;
		this.setState((byte) 4);

	}

	public void setState(byte state) {
		currentMode = state;
	}

	/**
	 * No capacity check against the 50 slots.
	 */
	public void addVariable(String name, int value) {
		Item curr = new Item();
		curr.name = name;
		curr.value = value;

		gameVars[callStackTop++] = curr;
		gameVarCount++;
	}

	/**
	 * Case-sensitive, unlike getVariableValue and findVariableIndex; setVariable matches the same
	 * way.
	 */
	public int lookupVariable(String variable) {
		for (int i = 0; i < gameVarCount; i++)
			if (variable.compareTo(gameVars[i].name) == 0)
				return gameVars[i].value;
		return -1;
	}

	public void setVariable(String variable, int value) {
		for (int i = 0; i < gameVarCount; i++) {
			if (variable.compareTo(gameVars[i].name) == 0) {
				gameVars[i].value = value;
				break;
			}
		}
	}

	public void clearVariables() {
		for (int i = 0; i < gameVarCount; i++)
			gameVars[i] = null;
		gameVarCount = 0;
		callStackTop = 0;
		gameVars = new Item[50];
	}

	public void clearScript() {
		for (int i = 0; i < scriptLen; i++)
			scriptArgs[i] = null;
		curScriptLine = 0;
		scriptLen = 0;
	}

	/**
	 * Looks in the given pack first and falls back to coPack; returns false if the script is in
	 * neither pack or the name is blank.
	 */
	private boolean loadScript(ResPack pack, String name) {
		if (name != null && name.trim().length() > 0) {
			if (pack.indexOf(name) < 0)
				if (coPack != null)
					pack = coPack;
				else
					return false;
			// The extra '\r' ends the last line. Each split piece starts with the previous '\r',
			// which trim removes along with any '\n', and blank lines are dropped.
			String code = pack.readText(name) + '\r';
			int q = 0, p = 0;

			// parse & copy commands
			this.clearScript();
			for (q = 0; q < code.length(); q++)
				if (code.charAt(q) == '\r') {
					String cmd = new String(code.substring(p, q).trim());
					p = q;
					if (cmd.trim().length() > 0)
						scriptArgs[scriptLen++] = cmd;
				}
			loadTotal = scriptLen;

			this.setState((byte) 3);

			return true;
		} else
			return false;
	}

	/**
	 * Matching ignores case and expects the label plus ':'; an unknown label leaves the position
	 * unchanged.
	 */
	public final void jumpToLabel(String label) {
		for (int i = 0; i < scriptLen; i++)
			if (scriptArgs[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
				curScriptLine = i;
				loadStep = i;
				break;
			}
	}

	public final void run() {
		while (this.running) {
			// While animating is false, the loop spins without sleeping or yielding.
			if (!animating)
				continue;

			startTicks = System.currentTimeMillis();
			animFrame++;
			runScript();
			if (waiting) {
				waitCounter++;
				if (waitCounter > waitLimit) {
					waiting = false;
					currentMode = 3;
				}
			}
			processKey();

			switch (screenState) {
			// Steps are keyed to animFrame: sound at tick 4 unless deviceType is 3, the logo at
			// 20, and after 40 loadStatusImages, which moves screenState to 2 so this runs only once.
			case 1: // loading data
				if (animFrame == 4) {
					if (deviceType != 3) {
						loadMusic();
						loadSoundSetting();
					}
				} else if (animFrame == 5) {

				} else if (animFrame == 20)
					logoImg = loadImage("/sp.png");
				else if (animFrame > 40) {
					paintInterval = 60;
					loadStatusImages();
					if (deviceType != 3)
						playMusic();
				}
				break;
			case 6:
				if (documentActive)
					break;
				// The unsigned shift makes the random value non-negative before the modulo.
				// tipTick advances on every frame but the one that starts a tip.
				if (!messageVisible && tipTick % 600 == 30)
					showMessage(gameTips[(random.nextInt() >>> 1) % gameTips.length]);
				else
					tipTick++;
				// The hero moves through moveToTile. Other actors face each path direction in
				// turn, step where canMove allows, and finally turn back to moveDir. When the
				// ticks run out, the script resumes in state 3.
				if (scriptedMove) {
					if (moveTick++ <= lastMoveTick) {
						if (movingUnitId == 0)
							moveToTile(moveDir);
						else {
							Actor obj = this.findUnitById(movingUnitId);

							obj.setDirection(moveDir);
							for (int i = 0; i < obj.path.length; i++) {
								obj.setStep(obj.path[i]);
								if (this.canMove(obj))
									this.advanceUnit(obj);
							}
							obj.setDirection(moveDir);

						}
					} else {
						this.scriptedMove = false;
						this.setState((byte) 3);
						this.movingUnitId = -1;
					}
				} else
					this.handleDiagonal();

				// Removed or off-screen actors are skipped. Collision is checked every second
				// frame for states 5 to 10, and non-hero actors attack only while activeFx is
				// nonzero.
				for (int i = 0; i < unitCount; i++) {
					if (actors[i].removed || !this.isOnScreen(actors[i]))
						continue;
					if (actors[i].form > 0) {
						for (int j = 0; j < effectCount; j++)
							if (effects[j] != null)
								effects[j].apply(actors[i]);
					}
					if (actors[i].form >= 5 && actors[i].form <= 10) {
						if (animFrame % 2 == 0)
							this.moveUnit(actors[i]);
					}

					if (actors[i] == player)
						attackNearby(actors[i]);
					else if (activeFx != 0)
						attackNearby(actors[i]);
				}

				break;
			}

			this.releaseUnusedImages();

			this.repaint();

			// wait until the frame has been painted
			while (frameReady == 0) {
				Thread.yield();
			}
			frameReady = 0;
			currentFrameTime = System.currentTimeMillis() - startTicks;

			// A frame that already took paintInterval or longer gets no sleep.
			try {
				if (currentFrameTime < paintInterval)
					Thread.sleep(paintInterval - currentFrameTime);
			} catch (Exception e) {
			}
		}
		iApp.midlet.notifyDestroyed();
	}

/*
 * Game canvas state and loading for a mobile game. Most state is static and shared: UI text
 * tables, loaded images, the unit and effect arrays, and a filename-keyed image cache. startGame
 * loads shared art and either restores progress from the "ROLE" record store or runs the opening
 * scripts. loadStage opens a stage pack as currentScene, and loadMap later reads a binary map from
 * it and sizes a ground buffer to the screen. changeType rebuilds the player actor with a new type
 * while keeping its stats, and saveRole and loadRole write and read the player fields in one fixed
 * order.
 */


	public static final String[] transformTexts = { "\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
			"\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: " };
	public static final String[] skillErrorMessages = {
			"\u6c92\u6709\u8db3\u5920\u7684\u6280\u80fd\u9ede",
			"\u4e0d\u53ef\u4ee5\u5347\u7d1a\uff01" };
	public static byte cacheCount;

	public static String[] dialogLines;
	public boolean keyDown;
	public int previousKey;
	public long previousKeyTime;
	public long lastKeyTime;
	public Image groundImage;
	private static int lastSlot;
	public String[] triggerScripts;
	public int[] triggerTiles;
	public static int previousForm = 0;
	public static int playerForm = 0;
	public boolean skillBarActive = false;
	public static int levelLimit = 2;
	public int skillLabelWidth;
	public int points;
	public int unlockedSkillCount = 0;
	public int roleStr = 0;
	public int savedTileX;
	public int savedTileY;
	public String currentMapFile = "";
	public String chatText = "";
	public boolean isFlipped;
	public boolean docActive;
	public int bgIndex;

	/**
	 * Draws the text four times in outlineColor, offset one pixel left, right, up and down, then
	 * once in fillColor on top, which gives a one-pixel outline. It draws through the static
	 * graphics field, so that must be set before calling. Anchor 20 is TOP|LEFT.
	 */
	public static void drawOutlinedText(String text, int x, int y,	int outlineColor, int fillColor) {
		
		Graphics g = graphics;
		
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		
	}

	/**
	 * A '\n' is appended so the last line is always flushed; an empty string gives one empty line.
	 * Character widths accumulate until the total reaches maxWidth or a newline appears. The line
	 * emitted is start..i, excluding character i. The next line then starts at i, so the
	 * overflowing character is carried over, or at i+1 to drop the newline. The carried
	 * character's width starts the next line's count. Example: maxWidth 20 with 6-pixel
	 * characters turns "abcd" into "abc" and "d".
	 */
	public static String[] wrapText(String str, int maxWidth) {
		int start = 0;
		int i = 0;
		int width = 0;

		Vector lines = new Vector();
		String text = new StringBuffer().append(str).append('\n').toString();

		for (i = 0; i < text.length(); i++) {
			width += font.charWidth(text.charAt(i));
			if ((width >= maxWidth) || (text.charAt(i) == '\n')) {

				lines.addElement(new String(text.substring(start, i)));
				start = i;

				if (text.charAt(i) == '\n') {
					start++;
				}

				width = start == i ? font.charWidth(text.charAt(i)) : 0;
			}
		}

		String[] pieces = new String[lines.size()];

		for (i = 0; i < lines.size(); i++) {
			pieces[i] = (String) lines.elementAt(i);
		}
		return pieces;
	}

	/**
	 * Reads record 1 of the "ROLE" store, if it exists, in exactly the order saveRole writes it.
	 * The variable list is cleared and rebuilt first, then the scalar fields, the player stats and
	 * four length-prefixed arrays are read. Any exception is swallowed with a console message, so
	 * fields read before the failure keep their new values.
	 */
	public void loadRole() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ROLE", true);
			// 从rms中取出存档内容
			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				clearVariables();

				int varCount = dis.readInt();
				for (int i = 0; i < varCount; i++) {
					addVariable(dis.readUTF(), dis.readInt());
				}
				currentMapFile = dis.readUTF();
				chatText = dis.readUTF();
				skillLearnable = dis.readInt();
				skillPoints = dis.readInt();
				unlockedSkillCount = dis.readInt();
				previousForm = dis.readInt();
				playerForm = dis.readInt();
				countdown = dis.readInt();
				savedTileX = dis.readInt();
				savedTileY = dis.readInt();
				// The player is built from the playerForm just read, so its type comes from the
				// save.
				if (player == null) {
					player = new Actor(playerForm, 0);
					player.kind = 1;
					System.out.println(new StringBuffer().append("null current_type=").append(playerForm).toString());
					
				}

				System.out.println(new StringBuffer().append("current_type=").append(playerForm).toString());

				player.gold = dis.readInt();
				player.exp = dis.readInt();
				player.maxHp = dis.readInt();
				player.mp = dis.readInt();
				player.expNeeded = dis.readInt();
				player.maxEnergy = dis.readInt();
				player.maxMp = dis.readInt();
				player.level = dis.readInt();
				player.attack = dis.readInt();
				player.defense = dis.readInt();

				// Each array is stored with its length first. The destination arrays must already
				// exist and be at least that long, which startGame ensures on its first run.
				int skillCount = dis.readInt();

				for (int i = 0; i < skillCount; i++) {
					skillLevels[i] = dis.readInt();
				}
				int equippedLength = dis.readInt();

				for (int i = 0; i < equippedLength; i++) {
					equipped[i] = dis.readByte();
				}
				int equipBagLength = dis.readInt();

				for (int i = 0; i < equipBagLength; i++) {
					equipBag[i] = dis.readByte();
				}

				int itemBagLength = dis.readInt();

				for (int i = 0; i < itemBagLength; i++) {
					itemBag[i] = dis.readByte();
				}
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
	}

	/**
	 * Serialises progress into one record of the "ROLE" store: variables from gameVars, then
	 * the scalars, player stats, skills and three byte tables. The player's position is stored as
	 * tile coordinates. That needs a non-null player and a loaded map with non-zero tile sizes;
	 * otherwise the exception is swallowed and nothing is written.
	 */
	public void saveRole() {
		try {

			RecordStore rs = RecordStore.openRecordStore("ROLE", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data;
			dos.writeInt(gameVarCount);
			for (int i = 0; i < gameVarCount; i++) {
				dos.writeUTF(gameVars[i].name);
				dos.writeInt(gameVars[i].value);

			}
			dos.writeUTF(currentMapFile);
			dos.writeUTF(chatText);
			dos.writeInt(skillLearnable);
			dos.writeInt(skillPoints);
			dos.writeInt(unlockedSkillCount);
			dos.writeInt(previousForm);
			dos.writeInt(playerForm);
			dos.writeInt(countdown);
			// 主角所在的格子坐标
			dos.writeInt(player.x / tileWidth);
			dos.writeInt(player.y / tileHeight);
			dos.writeInt(player.gold);
			dos.writeInt(player.exp);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.mp);
			dos.writeInt(player.expNeeded);
			dos.writeInt(player.maxEnergy);
			dos.writeInt(player.maxMp);
			dos.writeInt(player.level);
			dos.writeInt(player.attack);
			dos.writeInt(player.defense);
			// The literal 8 matches the length of skillLevels, so the reader loads all eight
			// levels.
			dos.writeInt(8);
			for (int i = 0; i < 8; i++) {
				dos.writeInt(skillLevels[i]);
			}
			dos.writeInt(equipped.length);
			for (int i = 0; i < equipped.length; i++) {
				dos.writeByte(equipped[i]);
			}
			dos.writeInt(equipBag.length);
			for (int i = 0; i < equipBag.length; i++) {
				dos.writeByte(equipBag[i]);
			}
			dos.writeInt(itemBag.length);
			for (int i = 0; i < itemBag.length; i++) {
				dos.writeByte(itemBag[i]);
			}
			// 保存数据
			data = baos.toByteArray();
			// Only record 1 is ever used, so a new save overwrites the previous one.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			baos.close();
			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println("Can't save Role RMS");

		}
	}

	/**
	 * Resets level counters, loads shared images, then keeps "/co.pak" open as coPack for scripts.
	 * When fromSave is true it restores the saved role, map and script. Otherwise it clears
	 * variables, runs "/var.s" scriptLen times and then loads "/start.s". inputLocked is cleared at
	 * the end, so key input is accepted again.
	 */
	public void startGame(boolean fromSave) {
		startLevel("");
		this.loadTotal = 10;
		previousForm = 0;
		playerForm = 0;
		countdown = 0;
		skillBarState = 2;

		// The skill bar label starts left of x=0 by its own width plus 10 pixels.
		this.skillBarX = -font.stringWidth(skillTable[this.selectedIndex][0]) - 10;
		try {
			// If any of these images fails, the rest of this block is skipped silently and the
			// remaining fields stay as they were.
			attackImage = Image.createImage("/attack.png");
			bgImage2 = Image.createImage("/bgj.png");
			deadImage = Image.createImage("/dead.png");

			backgroundImages = new Image[8];

			for (int i = 0; i < 8; i++) {
				backgroundImages[i] = Image.createImage(new StringBuffer().append("/diaRect").append(i).append(".png").toString());
			}
		} catch (Exception e) {
		}

		this.facingLeft = false;
		dialogLines = null;

		// 加載圖片
		currentScene = new ResPack("/m.pak");

		hpBarImages = new Image[2];
		hpBarImages[0] = currentScene.loadImage("/hp0.png");
		hpBarImages[1] = currentScene.loadImage("/hp1.png");

		minimapImage = currentScene.loadImage("/map.png");
		iconImages = new Image[5];
		iconImages[0] = loadImage("/icon.png");
		iconImages[1] = loadImage("/icon1.png");
		iconImages[2] = loadImage("/babyBack.png");
		iconImages[3] = loadImage("/babyHp.png");
		iconImages[4] = loadImage("/babyTime.png");

		// 加載技能圖片
		skillImages = new Image[2];
		skillImages[0] = currentScene.loadImage("/skill0.png");
		skillImages[1] = currentScene.loadImage("/skill1.png");

		loadSprites();
		// The "/m.pak" scene is closed here, so every image it supplies must be loaded before this
		// line.
		currentScene.close();
		coPack = new ResPack("/co.pak");

		cameraY = 0;
		cameraX = 0;
		this.loadStep = 0;
		// firstStart is cleared after the first run, so the tables are allocated once per canvas
		// and later starts keep their contents.
		if (firstStart) {
			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i] = 0;
			}
			unlockedSkillCount = 0;
			skillPoints = 0;

			equipped = new byte[4];

			equipBag = new byte[36];

			itemBag = new byte[36];

			skillFlags = new byte[12];

			equipPage = new byte[3];
			itemPage = new byte[9];

			shopPage = new byte[6];

			firstStart = false;
		}

		if (!fromSave) {
			clearVariables();
			loadScript(coPack, "/var.s");
			for (int i = 0; i < scriptLen; i++) {
				runScript();
			}
			loadScript(coPack, "/start.s");
		} else {
			loadRole();
			loadStage(currentMapFile);
			loadScript(currentScene, chatText);
		}
		this.inputLocked = false;
	}

	/**
	 * Drops every unit, including the player in slot 0, and replaces the cache arrays with new
	 * ones of cacheSize. System.gc runs between releasing the old arrays and allocating the new
	 * ones, so the old images can be reclaimed first.
	 */
	public static void clearCache() {
		for (int j = 0; j < unitCount; j++) {
			actors[j] = null;
		}
		unitCount = 0;

		cacheKeys = null;
		cacheImages = null;
		System.gc();
		cacheKeys = new String[cacheSize];
		cacheImages = new Image[cacheSize];
		cacheCount = 0;
	}

	/**
	 * Searches the keys linearly. On a miss, the file goes into the last slot emptied by
	 * evictImage, or else is appended at cacheCount. The image comes from pack when it
	 * contains the file, and otherwise from the canvas. Example: with cacheCount 3 and slot 1
	 * evicted, the file lands in slot 1 and the count stays 3; with no empty slot it lands in slot
	 * 3 and the count becomes 4.
	 */
	public static Image loadCachedImage(ResPack pack, String filename) {
		int found = -1;
		int i;
		for (i = 0; i < cacheCount; i++) {
			if (filename.compareTo(cacheKeys[i]) != 0)
				continue;
			found = i;
			break;
		}

		if (found == -1) {
			// 优先复用已被清空的槽位
			for (int k = 0; k < cacheCount; k++) {
				if (cacheKeys[k] == "") {
					found = k;
				}
			}

			i = cacheCount;
			if (found != -1) {
				i = found;
			}
			cacheKeys[i] = filename;

			if ((pack != null)
					&& (pack.indexOf(filename) >= 0)) {
				cacheImages[i] = pack.loadImage(filename);
			} else {
				cacheImages[i] = iApp.canvas.loadImage(filename);
			}
			if (found == -1) {
				++cacheCount;
				return cacheImages[cacheCount - 1];
			}
			return cacheImages[i];
		}

		return cacheImages[found];
	}

	/**
	 * Clears every slot whose key equals filename, or equals filename minus its last four
	 * characters with "f.png" appended. Example: "/hero.png" also evicts "/herof.png". filename
	 * must be at least four characters long. cacheCount is not lowered; emptied slots are refilled
	 * by loadCachedImage.
	 */
	public void evictImage(String filename) {
		for (int i = 0; i < cacheCount; ++i) {
			if ((filename.compareTo(cacheKeys[i]) == 0)
					|| (new StringBuffer().append(filename.substring(0, filename
							.length() - 4)).append("f.png").toString()
							.compareTo(cacheKeys[i]) == 0)) {
				cacheKeys[i] = "";
				cacheImages[i] = null;
			}
		}
	}

	/**
	 * Records the stage file so saveRole can store it. It then empties the cache, effects and
	 * tileset, and loads the load and number images only once. Setting screenState to 9 and
	 * loadStep to 0 starts the loading sequence from its first step.
	 */
	public void loadStage(String stageId) {
		this.currentMapFile = stageId;
		clearCache();
		clearTiles();
		if (loadingBarImage == null) {
			loadingBarImage = loadImage("/load.png");
		}

		if (numberImage == null) {
			numberImage = loadImage("/number.png");
		}

		currentScene = new ResPack(stageId);

		screenState = 9;
		this.loadStep = 0;
	}

	/**
	 * Resets camera and skill-bar selection, empties units, effects, cache and map, and collects
	 * garbage before loading. The player is reset and re-added, then the tileset is loaded and the
	 * map bytes are parsed. Cells are stored row by row, each cell being a tile byte then a
	 * collision byte, while the arrays are indexed [column][row]. Example: a header of 3, 2, 16,
	 * 16 is followed by 6 cells, which is 12 bytes.
	 */
	public boolean loadMap(String filename, String tileset) {
		int i, j;
		byte entityCount;

		cameraY = 0;
		cameraX = 0;
		redrawAll = true;
		transformPending = false;
		lightningActive = false;
		this.selectedIndex = 0;
		this.movingUnitId = 0;
		// Width of the label text, the level and "級", plus 10 pixels of padding.
		this.skillBarWidth = font.stringWidth(
				new StringBuffer().append(skillTable[selectedIndex][0]).append(
						skillLevels[selectedIndex]).append("級").toString())
				+ 10;
		for (i = 0; i < unitCount; i++) {
			actors[i] = null;
		}

		for (i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		unitCount = effectCount = 0;

		effectsImages = null;
		collisionMap = null;
		this.mapTiles = null;
		clearCache();
		clearTiles();
		System.gc();

		lastUnitId = 0;
		if (player == null) {
			player = new Actor(playerForm, 0);
			player.kind = 1;
		}
		player.reset();
		// The player is always added first, so it sits at actors[0]; changeType replaces that slot.
		actors[unitCount++] = player;

		readPos = 0;
		loadTileset(tileset);
		byte[] data = currentScene.readBytes(filename);

		// 地图头：列数、行数、格子宽高
		mapColumns = data[this.readPos++];
		mapRows = data[this.readPos++];
		tileWidth = data[this.readPos++];
		tileHeight = data[this.readPos++];
		this.mapTiles = new byte[mapColumns][mapRows];
		collisionMap = new byte[mapColumns][mapRows];
		for (i = 0; i < mapRows; i++) {
			for (j = 0; j < mapColumns; j++) {
				this.mapTiles[j][i] = data[this.readPos++];
				collisionMap[j][i] = data[this.readPos++];
			}
		}

		// 每项：两字节数值、一字节长度、名称字节
		entityCount = data[this.readPos++];
		this.triggerScripts = new String[entityCount];
		this.triggerTiles = new int[entityCount];
		for (i = 0; i < entityCount; i++) {
			// Reads a big-endian signed 16-bit value: the high byte keeps its sign and the low
			// byte is masked. Example: 0x01, 0x2C gives 300 and 0xFF, 0xFF gives -1.
			int tile = data[this.readPos++] << 8 | data[this.readPos++] & 0xFF;

			byte len = data[this.readPos++];
			this.triggerTiles[i] = tile;
			this.triggerScripts[i] = new String(data, this.readPos, len);
			this.readPos += len;
		}

		data = null;

		this.tilesetName = tileset;

		// One extra column covers a partly scrolled view. A second one is needed when the screen
		// is not a whole number of tiles. Example: with 16-pixel tiles, a width of 176 gives
		// 11+1=12 columns, and 170 gives 10+2=12.
		if (screenWidth % tileWidth == 0) {
			drawCols = screenWidth / tileWidth + 1;
		} else {
			drawCols = screenWidth / tileWidth + 2;
		}

		if (screenHeight % tileHeight == 0) {
			drawRows = screenHeight / tileHeight + 1;
		} else {
			drawRows = screenHeight / tileHeight + 2;
		}

		// The ground buffer covers drawCols by drawRows tiles, and its Graphics goes into the
		// static bufferGraphics.
		backgroundImage = Image.createImage(drawCols * tileWidth, drawRows
				* tileHeight);
		bufferWidth = backgroundImage.getWidth();
		bufferHeight = backgroundImage.getHeight();

		bufferGraphics = backgroundImage.getGraphics();
		// For "/4.png" the limit is fixed at 50. Otherwise it is the number of whole tiles in the
		// tileset image, which needs backBuffer from loadTileset above. Example: a 64x32 tileset
		// with 16x16 tiles gives 4*2=8.
		if (tileset.compareTo("/4.png") == 0) {
			maxObjects = 50;
		} else {
			maxObjects = ((this.backBuffer.getWidth() / tileWidth) *
					(this.backBuffer.getHeight() / tileHeight));
		}

		return true;
	}

	/**
	 * Drops all effects and the tileset image, then requests garbage collection so their memory
	 * can be reused before the next load.
	 */
	public void clearTiles() {
		for (int i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		effectCount = 0;

		this.backBuffer = null;
		System.gc();
	}

	public void loadTileset(String tilesetFile) {
		this.backBuffer = currentScene.loadImage(tilesetFile);

		System.gc();
	}

	// 将数字键归并到对应的方向键、软键码
	public static int normalizeKey(int key) {
		// -6 folds into -5 together with KEY_NUM5, and -7 passes through unchanged.
		int result = -1;
		switch (key) {
		case -7:
			result = -7;
			break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			result = -5;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			result = -4;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			result = -3;
			break;
		case -2:
		case Canvas.KEY_NUM8:
			result = -2;
			break;
		case -1:
		case Canvas.KEY_NUM2:
			result = -1;
			break;
		// Unlisted codes also return -1, so they cannot be told apart from code -1 or KEY_NUM2.
		default:
			result = -1;
			break;
		}
		return result;
	}

	/**
	 * Does nothing while the player's transformState is non-zero. Otherwise it copies position,
	 * target, facing and stats into locals, evicts the old sprite images, and builds a new
	 * Actor of the new type in slot 0. Only the copied fields carry over; anything else
	 * comes from the new Actor. countdown is set back to 400.
	 */
	public void changeType(int oldForm, int newForm) {
		if (player.transformState != 0) {
			return;
		}

		previousForm = oldForm;
		playerForm = newForm;

		int savedPosX = player.x;
		int savedPosY = player.y;
		int savedTargetX = player.targetX;
		int savedTargetY = player.targetY;
		int savedGold = player.gold;
		int savedExp = player.exp;
		int savedMaxHp = player.maxHp;
		int savedMp = player.mp;
		int savedExpNeeded = player.expNeeded;
		int savedMaxEnergy = player.maxEnergy;
		int savedHp = player.hp;
		int savedEnergy = player.energy;
		int savedMaxMp = player.maxMp;
		int savedLevel = player.level;
		int savedAttack = player.attack;
		int savedDefense = player.defense;
		byte savedFacing = player.facing;

		evictImage(new StringBuffer().append(player.spriteName).append(".png")
				.toString());
		player = null;
		actors[0] = null;
		System.gc();

		player = new Actor(playerForm, 0);
		player.x = savedPosX;
		player.y = savedPosY;
		player.targetX = savedTargetX;
		player.targetY = savedTargetY;
		player.facing = savedFacing;
		player.gold = savedGold;
		player.exp = savedExp;
		player.maxHp = savedMaxHp;
		player.mp = savedMp;
		player.expNeeded = savedExpNeeded;
		player.maxEnergy = savedMaxEnergy;
		player.hp = savedHp;
		player.energy = savedEnergy;
		player.maxMp = savedMaxMp;
		player.level = savedLevel;
		player.attack = savedAttack;
		player.defense = savedDefense;
		actors[0] = player;
		countdown = 400;

	}

	/**
	 * Keeps the current mode in frameCounter and the current screenState in difficulty, then
	 * switches to mode 4 and screen 35. isFlipped is moved into dirty and cleared.
	 */
	public void pushState(int resIndex) {
		this.dialogType = resIndex;
		this.savedToggleFlag = this.isFlipped;
		this.isFlipped = false;
		savedFrameCounter = currentMode;
		currentMode = 4;
		prevState = screenState;
		screenState = 35;
	}

	/**
	 * Input is ignored while inputLocked is true. Only the last two key codes and their press times
	 * are kept, for comparisons such as double presses.
	 */
	public final void keyPressed(int keyCode) {
		if (inputLocked) {
			return;
		}
		// 记录本次与上次按键及其时间
		keyPending = true;
		previousKey = this.keyCode;
		this.keyCode = keyCode;
		previousKeyTime = lastKeyTime;
		lastKeyTime = System.currentTimeMillis();
	}

/*
 * Turns the most recent key press into changes of the game's screen state, using one switch on
 * screenState: title menu, help text, live play, story pages, pause menu, role sub-screens, trade
 * grids, pop-ups, dialogs and the portable shop. Nearly all state is held in static fields, so bag
 * contents, cursors, scroll offsets and loaded images persist between screens, and every screen
 * reads and writes the same ones. Images for a screen are loaded when it opens and set to null
 * when it closes, which keeps only one screen's artwork alive at a time. processKey needs
 * keyPending and keyCode to be set beforehand and consumes them once.
 */

/**
 * Runs as the game's Canvas. Fields that screens share are static; per-instance fields hold
 * cursors and flags that only this canvas uses.
 */
  public static final String[] GAME_CONTROL_OPTIONS = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};
  public static final String[] DRAGON_TRANSFORM_MESSAGES = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
      "\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: "};
  public static final String[] CHARACTER_NAMES = {"\u5e15\u7d22", "\u897f\u5854", "\u91ab\u58eb\u7f85\u5091"};
  public static String[] menuMain = {"\u65b0\u7684\u958b\u59cb", "\u820a\u7684\u56de\u61b6", "\u8072\u97f3\uff1a",
      "\u904a\u6232\u5e6b\u52a9", "\u95dc\u65bc\u904a\u6232", "\u9000\u51fa\u904a\u6232"};
  public static String noRecordText = "\u6c92\u6709\u8a18\u9304";
  public static final String[] BUY_SELL_LABELS = {"\u8cb7\u9032", "\u53d6\u6d88"};
  public static final String[] SELL_LABELS = {"\u8ce3\u51fa", "\u53d6\u6d88"};
  /**
   * The pause menu's width and height are measured from these entries when it opens, and its
   * cursor wraps over their count.
   */
  public static String[] pauseMenuItems = {"\u8fd4\u56de\u904a\u6232", "\u8072\u97f3\uff1a", "\u4fdd\u5b58\u904a\u6232",
      "\u96a8\u8eab\u5546\u5e97", "\u9000\u51fa\u904a\u6232"};
  public static final String[] MAIN_MENU_ITEMS = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
      "\u8d2d\u4e70\u6280\u80fd"};
  /**
   * Its length limits how far the shop's item list in state 37 may scroll.
   */
  public static final String[] ITEM_NAMES = {"\u795e\u9f99\u82f9\u679c", "\u73cd\u73e0\u7435\u7436", "\u91d1\u7389\u7c73",
      "\u725b\u6392 ", "\u82b1\u9732\u8349", "\u56db\u53f6\u8349 ", "\u5929\u738b\u8349", "\u7ea2\u83b2\u8349"};
  public static final String[] SKILL_INFO_LABELS = {"\u50b7\u5bb3\uff1a", "\u6d88\u8017\u9b54\u6cd5\uff1a",
      "\u6700\u5927\u7b49\u7d1a\uff1a", "\u9700\u8981\u6280\u80fd\u9ede\uff1a"};
  public static final String[] STAT_LABELS = {"\u8840", "\u5167\u529b"};
  public static String[] infoLines;
  public static String[] tipLines;
  /**
   * Together with savedFrameCounter, these values are written back into toggleFlag and
   * frameCounter when the state 35 dialog is declined or closed.
   */
  public boolean savedToggleFlag;
  /**
   * Index into actors of the actor whose scriptPath runs when a type 2 dialog is accepted.
   */
  public int actorIndex;
  /**
   * Eight of the sixteen equipment ids, as equipSlots2. The portable shop maps its sixteen rows
   * through EQUIP_ORDER.
   */
  public static final byte[] EQUIP_IDS = {0, 1, 3, 4, 8, 9, 10, 13};
  /**
   * Five of the eight item ids, as commonItemIds. The portable shop maps its eight rows through
   * ITEM_ORDER.
   */
  public static final byte[] ITEM_IDS = {0, 1, 3, 4, 5};
  /**
   * In the trade grids, 0 is the bag column and 1 is the shop column.
   */
  public static byte tradeColumn;
  /**
   * Holds 25 or 26, the trade state whose confirm decides which pop-up kind opens.
   */
  public static byte tradeMode;
  /**
   * The state that the pop-up states 27/28 and the info states 29 to 34 return to.
   */
  public static byte prevState;
  public static byte gameState;
  /**
   * The four diagonal flags are set in pairs by straight key presses, so a single direction turns
   * on both diagonals that contain it.
   */
  public boolean pressUpOrRight;
  public boolean pressDownOrLeft;
  public boolean pressUpOrLeft;
  public boolean pressDownOrRight;
  public boolean optionFlag;
  /**
   * Both fonts are the system face, bold style and medium size. FONT_HEIGHT is the
   * row pitch used to size the pause menu.
   */
  public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static final int FONT_HEIGHT = menuFont.getHeight();
  public static long timeStamp;
  public static ResPack mainScene;
  public static ResPack altScene;
  public static int screenW;
  public static int screenH;
  public static Image storyBackground;
  public static Image storyPortrait;
  /**
   * Index of the first story line on the current page. Pages are two lines each, so it grows by 2.
   */
  public int storyLineIndex;
  public int storyScroll;
  public int storyCharCount;
  /**
   * Set once the current page has been fully drawn. A key press only turns the page when this is
   * true.
   */
  public boolean storyPageDone;
  public static Image[] titleImages;
  public static Image[] listImages;
  public static Image[] magicImages;
  public static Image roleImage;
  public static Image roleStateImage;
  public static Image boxImage;
  public static Image[] popupImages;
  public static Image roleEquipImage;
  public static Image[] panelImages;
  public static String[] queue = new String[cacheSize];
  public int storyIndex;
  /**
   * Shared by the title menu and the pause menu, and reset to 0 when the pause menu opens.
   */
  public int menuCursor = 0;
  public static String[] wrappedLines;
  /**
   * dialogWidth and dialogHeight are measured fresh each time the pause menu opens.
   */
  public static int menuWidth;
  /**
   * keyPending gates processKey and is cleared at its end. keyCode is overwritten there by the
   * mapped and sometimes normalized code.
   */
  public boolean keyPending;
  public int keyCode;
  /**
   * Type 3 uses shorter title and pause menus with no sound entry, so the cursor numbers mean
   * different actions on that platform.
   */
  public static int platformType;
  public Panel rolePanel;
  public Panel skillPanel;
  public Panel statusPanel;
  public Panel equipPanel;
  public Panel itemPanel;
  public Panel tradePanel;
  public Panel taskPanel;
  /**
   * Identity maps from a shop row to its row in potionTable and itemTable.
   */
  public static final byte[] ITEM_ORDER = {0, 1, 2, 3, 4, 5, 6, 7};
  public static final byte[] EQUIP_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
  /**
   * equipped has four slots and the bags have 36 cells each. Quitting, or declining a type 3
   * dialog, replaces all of them with zeroed arrays before clearGame runs.
   */
  public static byte[] wornEquips;
  public static byte[] equipPage;
  public static byte[] equipBag;
  public static byte[] itemPage;
  public static byte[] itemBag;
  public static byte[] shopPage;
  public static byte[] skillFlags;
  public static int equipTab;
  /**
   * Values 0..3 pick a worn slot and 4 means the bag row chosen by bagCursor. bagScroll is the
   * first bag entry on the three-row page.
   */
  public static int equipCursor;
  public static int bagCursor;
  public static int bagScroll;
  public static int itemScroll;
  public static int popupChoice;
  /**
   * The left pair belongs to the bag column and the right pair to the shop column of the trade
   * grid. Each cursor is a list index with two cells per row, and each scroll is the top visible
   * row.
   */
  public static int leftCursor;
  public static int leftScroll;
  public static int rightCursor;
  public static int rightScroll;
  public boolean freshStart = true;
  public int textScroll = 0;
  public boolean hasSave = false;
  public int titleOffsetY;
  public static int roleIndex = 0;
  public boolean rageLocked = false;
  public boolean transformLocked = false;
  /**
   * Index 0..7 of the skill that the pound key fires. The star key cycles it.
   */
  public int quickSkill = 0;
  public int skillNameX = 0;

  /** Handles the key stored by the last key event for the current state. */
  public void processKey() {
    if (!keyPending) {
      return;
    }
    // From this line on, every state sees the mapped code. Some states also run it through
    // normalizeKey, while play (state 6) compares it directly, so digit codes there stay distinct.
    keyCode = mapKey(keyCode);
    switch (screenState) {
      case 2:
        // the title menu only reacts once the title has scrolled in
        if (bannerY > -menuImages[9].getHeight()) {
          break;
        }
        switch (normalizeKey(keyCode)) {
          case -5:
            // Platform type 3 has no sound entry, so cursor 2 and 3 show help texts 0 and 1 and
            // cursor 4 exits. Elsewhere those actions sit one entry lower.
            if (deviceType == 3) {
              switch (menuCursor) {
                case 0:
                  // Title artwork is released and collection requested before starting, so the
                  // game scene can load into the freed memory.
                  titleExtras = null;
                  menuImages = null;
                  System.gc();
                  firstStart = true;
                  startGame(false);
                  break;
                case 1:
                  // Continue does nothing when no save exists, and the title stays open.
                  if (hasRecord) {
                    titleExtras = null;
                    menuImages = null;
                    loadingSavedGame = true;
                    startGame(true);
                  }
                  break;
                case 2:
                case 3:
                  try {
                    // Loads /list0.png through /list7.png. An exception stops the loop and is
                    // swallowed, leaving later entries null, yet the help screen still opens.
                    listImages = new Image[8];
                    for (int i = 0; i < 8; i++) {
                      listImages[i] = Image.createImage(new StringBuffer().append("/list").append(i)
                          .append(".png").toString());
                    }
                  } catch (Exception ignored) {}
                  // Text is wrapped to the screen width less a 20 pixel margin. On this path
                  // cursor 2 selects helpText[0].
                  dialogLines = wrapText(helpText[menuCursor - 2], screenWidth - 20);
                  listPosition = 0;
                  screenState = 3;
                  break;
                case 4:
                  iApp.exitApp();
                  break;
                default:
                  break;
              }
              break;
            }
            switch (menuCursor) {
              case 0:
                titleExtras = null;
                menuImages = null;
                System.gc();
                firstStart = true;
                startGame(false);
                break;
              case 1:
                if (hasRecord) {
                  titleExtras = null;
                  menuImages = null;
                  loadingSavedGame = true;
                  startGame(true);
                }
                break;
              case 2:
                toggleSound();
                break;
              case 3:
              case 4:
                try {
                  listImages = new Image[8];
                  for (int i = 0; i < 8; i++) {
                    listImages[i] = Image.createImage(new StringBuffer().append("/list").append(i)
                        .append(".png").toString());
                  }
                } catch (Exception ignored) {}
                dialogLines = wrapText(helpText[menuCursor - 3], screenWidth - 20);
                listPosition = 0;
                screenState = 3;
                break;
              case 5:
                iApp.exitApp();
                break;
              default:
                break;
            }
            break;
          case -4:
            // The cursor wraps, so stepping past the last entry returns to 0 and stepping before 0
            // goes to the last.
            if (++menuCursor > menuItems.length - 1) {
              menuCursor = 0;
            }
            break;
          case -3:
            if (--menuCursor < 0) {
              menuCursor = menuItems.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 3:
        // The help screen leaves only on -7 or a normalized -5. It drops the wrapped text and list
        // images, then returns to the title.
        if (keyCode != -7 && normalizeKey(keyCode) != -5) {
          break;
        }
        dialogLines = null;
        listImages = null;
        screenState = 2;
        break;
      case 6:
        switch (keyCode) {
          case -7:
            // open the pause menu
            keyReleased(0);
            try {
              listImages = new Image[8];
              for (int i = 0; i < 8; i++) {
                listImages[i] = Image.createImage(new StringBuffer().append("/list").append(i).append(".png")
                    .toString());
              }
            } catch (Exception ignored) {}
            // The width is the widest entry plus 18 pixels. The height is one FONT_HEIGHT row per
            // entry plus 20, so five entries at height 16 give 100.
            dialogWidth = menuFont.stringWidth(pauseMenuItems[0]);
            for (int i = 0; i < pauseMenuItems.length; i++) {
              if (menuFont.stringWidth(pauseMenuItems[i]) > dialogWidth) {
                dialogWidth = menuFont.stringWidth(pauseMenuItems[i]);
              }
            }
            dialogWidth += 18;
            dialogHeight = FONT_HEIGHT * pauseMenuItems.length + 20;
            menuCursor = 0;
            screenState = 11;
            break;
          case -6:
            // Forms 0 and 2 open the role menu. Forms 1 and 3 start the dragon exit timer from 0.
            // Any other form ignores the key.
            if (player.form != 0 && player.form != 2) {
              if (player.form != 1 && player.form != 3) {
                break;
              }
              menuWarningShown = true;
              menuWarningTimer = 0;
              break;
            }
            keyReleased(0);
            initMenu();
            break;
          case -5:
          case Canvas.KEY_NUM5:
            // Attacks need the script variable gs to be at least 4 and a form of 3 or lower. Forms
            // 0 and 2 play action 1, and forms 1 and 3 use dragonAttack.
            if (lookupVariable("gs") >= 4 && player.form <= 3) {
              if (player.form != 0 && player.form != 2) {
                dragonAttack();
              } else {
                player.setAction((byte) 1);
              }
            }
            break;
          case -4:
          case Canvas.KEY_NUM6:
            // For example, -4 or key 6 sets upOrRightHeld and downOrRightHeld, which are the
            // two diagonals that share that side.
            upOrRightHeld = true;
            downOrRightHeld = true;
            break;
          case -3:
          case Canvas.KEY_NUM4:
            downOrLeftHeld = true;
            upOrLeftHeld = true;
            break;
          case -2:
          case Canvas.KEY_NUM8:
            downOrLeftHeld = true;
            downOrRightHeld = true;
            break;
          case -1:
          case Canvas.KEY_NUM2:
            upOrRightHeld = true;
            upOrLeftHeld = true;
            break;
          // The pound key casts the skill currently chosen as the quick skill.
          case Canvas.KEY_POUND:
            useSkill(selectedIndex);
            break;
          case Canvas.KEY_STAR:
            // The star key cycles the quick skill through 0..7 and restarts its name ticker.
            if (++selectedIndex > 7) {
              selectedIndex = 0;
            }
            skillBarState = 0;
            // The name starts so that its right end sits at x = 5. A 40 pixel name gives -35.
            skillBarX = 5 - menuFont.stringWidth(skillTable[selectedIndex][0]);
            skillBarTimer = 0;
            // The box is as wide as the skill name, its level and a suffix, plus 10 pixels.
            skillBarWidth = menuFont.stringWidth(new StringBuffer().append(skillTable[selectedIndex][0])
                .append(skillLevels[selectedIndex]).append("\u7d1a").toString()) + 10;
            break;
          case Canvas.KEY_NUM0:
            // Keys 0 and 1 switch to form 0 and form 2. Each does nothing if the hero already
            // has that form.
            if (player.form == 0) {
              break;
            }
            changeType(playerForm, 0);
            break;
          case Canvas.KEY_NUM1:
            if (player.form == 2) {
              break;
            }
            changeType(playerForm, 2);
            break;
          case Canvas.KEY_NUM3:
            // In forms 0 and 2, transforming to form 4 needs at least 40 mp; otherwise a type 1
            // warning shows. In other forms the key turns the dragon skill on, but only if it is
            // off.
            if (!healActive) {
              if (player.form != 0 && player.form != 2) {
                if (!dragonWarningShown) {
                  dragonWarningShown = true;
                  dragonWarningTimer = 0;
                }
              } else if (player.mp >= 40) {
                changeType(playerForm, 4);
                startDoctorHeal();
              } else {
                noticeShown = true;
                noticeTimer = 0;
                noticeIndex = 1;
              }
            }
            break;
          case Canvas.KEY_NUM7:
            if (!lightningActive) {
              // With full anger, rage is released and anger and its timer go back to 0. Otherwise
              // a rage warning shows, unless a rage or low warning is already showing.
              if (player.energy >= player.maxEnergy) {
                startLightning();
                player.energy = 0;
                strengthWarningTimer = 0;
              } else if (!strengthWarningShown && !noticeShown) {
                strengthWarningShown = true;
                strengthWarningTimer = 0;
              }
            }
            break;
          default:
            break;
        }
        break;
      case 8:
        if (storyPageDone) {
          // The story ends when the page's first line plus the scroll reaches the last line. With
          // 5 lines, pages start at 0, 2 and 4, and at 4 the test 4 >= 4 ends it.
          if (storyLineIndex + lineOffset >= storyLines.length - 1) {
            // Before play resumes, the story artwork is released and scene 3 is prepared.
            loopIndex = -1;
            speakerImage = null;
            nextPageImage = null;
            System.gc();
            setState((byte) 3);
            screenState = 6;
            break;
          }
          storyPageDone = false;
          storyLineIndex += 2;
          lineOffset = 0;
          charIndex = 0;
        }
        break;
      case 11:
        switch (normalizeKey(keyCode)) {
          // -7 always resumes play, whatever the cursor shows.
          case -7:
            menuCursor = 0;
            listImages = null;
            screenState = 6;
            break;
          case -5:
            // On platform type 3 the pause menu has three actions: 0 resumes, 1 saves to slot 4,
            // and 2 quits.
            if (deviceType == 3) {
              switch (menuCursor) {
                case 0:
                  menuCursor = 0;
                  listImages = null;
                  screenState = 6;
                  break;
                case 1:
                  openMessage(4);
                  break;
                case 2:
                  // Quitting zeroes the bags, equipment and skill flags before clearGame(true) and
                  // loadStatusImages. The same sequence appears again for a declined type 3 dialog.
                  equipped = new byte[4];
                  equipBag = new byte[36];
                  itemBag = new byte[36];
                  skillFlags = new byte[12];
                  clearGame(true);
                  loadStatusImages();
                  break;
                default:
                  break;
              }
              break;
            }
            switch (menuCursor) {
              case 0:
                listImages = null;
                menuCursor = 0;
                screenState = 6;
                break;
              case 1:
                toggleSound();
                break;
              case 2:
                // Saving is refused with a message only when the pack is "/1.pak" and the script
                // is "/dialog.s". compareTo returns 0 only for equal strings.
                if (currentMapFile.compareTo("/1.pak") == 0 && chatText.compareTo("/dialog.s") == 0) {
                  showNotice("\u6b64\u5904\u4e0d\u53ef\u5b58\u6863\uff01", true);
                  break;
                }
                openMessage(4);
                break;
              case 3:
                // Opens the portable shop chooser handled in state 36.
                screenState = 36;
                break;
              case 4:
                equipped = new byte[4];
                equipBag = new byte[36];
                itemBag = new byte[36];
                skillFlags = new byte[12];
                clearGame(true);
                loadStatusImages();
                break;
              default:
                break;
            }
            break;
          case -2:
            if (++menuCursor > pauseMenuItems.length - 1) {
              menuCursor = 0;
            }
            break;
          case -1:
            if (--menuCursor < 0) {
              menuCursor = pauseMenuItems.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 12:
        // Any key leaves state 12 by preparing scene 3 and resuming play.
        setState((byte) 3);
        screenState = 6;
        break;
      case 15:
        // The role panel receives every key first. A normalized -7 also sends it -6, the code each
        // sub-screen below sends just before it switches state.
        rolePanel.handleKey(keyCode);
        switch (normalizeKey(keyCode)) {
          case -7:
            rolePanel.handleKey(-6);
            break;
          case -5:
            switch (rolePanel.cursor) {
              // Each choice loads its screen's images and builds its panel at y = -screenHeight. It
              // also stores the new state as rolePanel.nextState, so the panel knows where control
              // is going.
              case 0:
                portraitImage = loadImage(player.portraitPath);
                roleStatusImage = loadImage("/roleState.png");
                numberImage = loadImage("/number.png");
                roleInfoPanel = new Panel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                screenState = 16;
                rolePanel.nextState = 16;
                break;
              case 1:
                equipTab = 0;
                equipCursor = 0;
                bagCursor = 0;
                bagScroll = 0;
                // The equip screen always opens on worn slot 0 with the bag page starting at entry
                // 0; the page is three cells again after a trade grid.
                equipPage = new byte[3];
                refreshEquipPage(0);
                equipImage = loadImage("/equipImg.png");
                equipScreenImage = loadImage("/roleEquip.png");
                slotImage = loadImage("/box.png");
                boxIndexImage = loadImage("/boxIndex.png");
                boxFrames = new Image[3];
                boxFrames[0] = loadImage("/bx0.png");
                boxFrames[1] = loadImage("/bx1.png");
                boxFrames[2] = loadImage("/bx2.png");
                battleWindow = new Panel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                screenState = 17;
                rolePanel.nextState = 17;
                break;
              case 2:
                itemScroll = 0;
                itemCursor = 0;
                // Nine cells are three rows of the three-column item grid.
                itemPage = new byte[9];
                refreshItemPage(0);
                panelImage = loadImage("/arm.png");
                slotImage = loadImage("/box.png");
                boxIndexImage = loadImage("/boxIndex.png");
                boxFrames = new Image[3];
                boxFrames[0] = loadImage("/px0.png");
                boxFrames[1] = loadImage("/px1.png");
                boxFrames[2] = loadImage("/px2.png");
                armPanel = new Panel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                screenState = 20;
                rolePanel.nextState = 20;
                break;
              case 3:
                menuPanel = new Panel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                selectedSkill = 0;
                skillBarWidth = menuFont.stringWidth(skillTable[selectedSkill][0]) + 10;
                screenState = 23;
                rolePanel.nextState = 23;
                break;
              case 4:
                // Task text is wrapped to 100 pixels for the narrow task panel.
                dialogLines = wrapText(missionTexts[taskIndex], 100);
                bagPanel = new Panel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                screenState = 24;
                rolePanel.nextState = 24;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      case 16:
        // The status screen reacts only to -7. It reopens the role menu and points the status
        // panel back at state 15.
        if (keyCode == -7) {
          initMenu();
          roleInfoPanel.handleKey(-6);
          roleInfoPanel.nextState = 15;
        }
        break;
      case 17:
        keyCode = normalizeKey(keyCode);
        if (keyCode == -7) {
          initMenu();
          battleWindow.handleKey(-6);
          battleWindow.nextState = 15;
          // The role menu cursor goes back to the entry that opened this screen. Items, skills and
          // tasks do the same with 2, 3 and 4.
          rolePanel.cursor = 1;
          break;
        }
        // cursor values 0..3 are the worn slots, 4 is the bag list
        if (keyCode == -1) {
          // Moving up from the bag returns to worn slot 3. Within the worn slots the cursor stops
          // at 0.
          if (equipCursor < 4) {
            if (--equipCursor < 0) {
              equipCursor = 0;
            }
            break;
          }
          equipCursor = 3;
          break;
        }
        if (keyCode == -2) {
          // Moving down from slot 3 gives 4, which enters the bag. Once in the bag, this key has
          // no effect.
          if (equipCursor < 4) {
            equipCursor++;
          }
          break;
        }
        if (keyCode == -3) {
          if (equipCursor < 4) {
            if (--equipCursor < 0) {
              equipCursor = 0;
            }
            break;
          }
          // bagCursor runs 0..35 over equipBag, and the page shows three rows. Scrolling keeps
          // bagCursor - bagScroll within 0..2, so bagScroll tops out at 33.
          if (--bagCursor < 0) {
            bagCursor = 0;
          }
          if (bagCursor < bagScroll) {
            bagScroll--;
            if (bagScroll < 0) {
              bagScroll = 0;
            }
            refreshEquipPage(bagScroll);
          }
          break;
        }
        if (keyCode == -4) {
          if (equipCursor < 4) {
            equipCursor++;
            break;
          }
          if (++bagCursor > 35) {
            bagCursor = 35;
          }
          // For example, bagCursor 3 with bagScroll 0 gives a distance of 3, so the scroll becomes
          // 1 and the page reloads from entry 1.
          if (bagCursor - bagScroll > 2) {
            bagScroll++;
            if (bagScroll > 33) {
              bagScroll = 33;
            }
            refreshEquipPage(bagScroll);
          }
          break;
        }
        if (keyCode == -5) {
          // The pop-up opens only on a cell holding a value of 1 or more. A bag cell is read from
          // equipPage at bagCursor - bagScroll.
          int hasEquip = 0;
          if (equipCursor < 4) {
            if (equipped[equipCursor] >= 1) {
              hasEquip = 1;
            }
          } else if (equipPage[bagCursor - bagScroll] >= 1) {
            hasEquip = 1;
          }
          if (hasEquip != 0) {
            openDialog(0);
            screenState = 18;
          }
        }
        break;
      case 18:
        // The item pop-up (state 21) and trade pop-ups (27/28) follow the same scheme: -7 cancels,
        // -3 and -4 pick choice 0 or 1, and fire or key 5 confirms.
        if (keyCode == -7) {
          popupImages = null;
          screenState = 17;
          break;
        }
        if (keyCode == -3) {
          popupChoice = 0;
          break;
        }
        if (keyCode == -4) {
          popupChoice = 1;
          break;
        }
        if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
          break;
        }
        confirmAction();
        break;
      case 19:
        if (keyCode == -7) {
          listImages = null;
          popupImages = null;
          screenState = 23;
          break;
        }
        if (keyCode == -3) {
          // The skill pop-up only moves between its two choices when skillLearnable is 1. Other kinds
          // have a single action.
          if (skillLearnable == 1) {
            popupChoice = 0;
          }
          break;
        }
        if (keyCode == -4) {
          if (skillLearnable == 1) {
            popupChoice = 1;
          }
          break;
        }
        if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
          break;
        }
        confirmAction();
        break;
      case 20:
        // item grid of three columns
        keyCode = normalizeKey(keyCode);
        if (keyCode == -7) {
          initMenu();
          armPanel.handleKey(-6);
          armPanel.nextState = 15;
          rolePanel.cursor = 2;
          break;
        }
        if (keyCode == -1) {
          // itemCursor indexes itemBag, and its row is itemCursor / 3. A move above row 0 is
          // undone; for example, cursor 4 becomes 1, and if itemScroll was 1, row 0 is now above
          // the page, so the page reloads from 0.
          itemCursor -= 3;
          if (itemCursor < 0) {
            itemCursor += 3;
          }
          if (itemCursor / 3 < itemScroll) {
            itemScroll--;
            if (itemScroll < 0) {
              itemScroll = 0;
            }
            refreshItemPage(itemScroll * 3);
          }
          break;
        }
        if (keyCode == -2) {
          itemCursor += 3;
          if (itemCursor > itemBag.length - 1) {
            itemCursor -= 3;
          }
          if (itemCursor / 3 - itemScroll > 2) {
            itemScroll++;
            // With 36 cells, the top row is capped at (36 - 1) / 3 = 11.
            if (itemScroll > (itemBag.length - 1) / 3) {
              itemScroll = (itemBag.length - 1) / 3;
            }
            refreshItemPage(itemScroll * 3);
          }
          break;
        }
        if (keyCode == -3) {
          // itemCursor / 3 * 3 is the first cell of the row, so left and right stay inside the
          // row. Cursor 7 can move left only as far as 6, and right only as far as 8.
          if (itemCursor > itemCursor / 3 * 3) {
            itemCursor--;
          }
          break;
        }
        if (keyCode == -4) {
          if (itemCursor < itemCursor / 3 * 3 + 2) {
            itemCursor++;
          }
          break;
        }
        // itemCursor - itemScroll * 3 is the cursor's position inside the nine-cell page.
        if (keyCode == -5 && itemPage[itemCursor - itemScroll * 3] >= 1) {
          openDialog(1);
          screenState = 21;
        }
        break;
      case 21:
        if (keyCode == -7) {
          popupImages = null;
          screenState = 20;
          break;
        }
        if (keyCode == -3) {
          popupChoice = 0;
          break;
        }
        if (keyCode == -4) {
          popupChoice = 1;
          break;
        }
        if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
          break;
        }
        confirmAction();
        break;
      case 23:
        keyCode = normalizeKey(keyCode);
        if (keyCode == -5) {
          openDialog(-1);
          screenState = 19;
          break;
        }
        if (keyCode == -7) {
          initMenu();
          menuPanel.handleKey(-6);
          menuPanel.nextState = 15;
          rolePanel.cursor = 3;
          break;
        }
        // The skill cursor is clamped to 0..7. Left and right jump by 3 between cells 0..2 and
        // 3..5, and cells 6 and 7 only move up or down.
        if (keyCode == -1) {
          if (++selectedSkill > 7) {
            selectedSkill = 7;
          }
          break;
        }
        if (keyCode == -2) {
          if (--selectedSkill < 0) {
            selectedSkill = 0;
          }
          break;
        }
        if (keyCode == -3) {
          if (selectedSkill >= 3 && selectedSkill <= 5) {
            selectedSkill -= 3;
          }
          break;
        }
        if (keyCode == -4 && selectedSkill <= 2) {
          selectedSkill += 3;
        }
        break;
      case 24:
        if (keyCode == -7) {
          initMenu();
          bagPanel.handleKey(-6);
          bagPanel.nextState = 15;
          rolePanel.cursor = 4;
        }
        break;
      case 25:
      case 26:
        {
          // two columns of two cells each: column 0 is the bag, column 1 the shop
          keyCode = normalizeKey(keyCode);
          // The keys act on copies of the active column's cursor and scroll, which are then
          // written back to that column's fields. startCursor / 2 * 2 is the first cell of the
          // current row.
          int cursor;
          int scroll;
          if (tradeColumn == 0) {
            cursor = leftCursor;
            scroll = leftScroll;
          } else {
            cursor = rightCursor;
            scroll = rightScroll;
          }
          int startCursor = cursor;
          switch (keyCode) {
            case -7:
              battlePanel.handleKey(-6);
              break;
            case -5:
              // Only a non-empty cell opens a pop-up. In the bag column that is kind 2 for items
              // or 4 for equipment; in the shop column it is kind 3 or 5. The cell is read at
              // cursor - scroll * 2.
              if (tradeColumn == 0) {
                if (phase == 25) {
                  if (itemPage[cursor - scroll * 2] >= 1) {
                    openDialog(2);
                  }
                  break;
                }
                if (phase == 26 && equipPage[cursor - scroll * 2] >= 1) {
                  openDialog(4);
                }
                break;
              }
              if (tradeColumn == 1 && shopPage[cursor - scroll * 2] >= 1) {
                if (phase == 25) {
                  openDialog(3);
                } else if (phase == 26) {
                  openDialog(5);
                }
              }
              break;
            case -4:
              // Stepping right past the bag row's second cell moves to the first shop cell on the
              // same visible row. For example, leftCursor 5 with leftScroll 1 is visible row 1, so
              // with rightScroll 0 the shop cursor becomes 2.
              if (cursor < startCursor / 2 * 2 + 2) {
                cursor++;
              }
              if (tradeColumn == 0) {
                if (cursor >= startCursor / 2 * 2 + 2) {
                  leftCursor = startCursor / 2 * 2 + 1;
                  leftScroll = scroll;
                  rightCursor = rightScroll * 2 + (leftCursor / 2 - leftScroll) * 2;
                  tradeColumn = 1;
                  break;
                }
                leftCursor = cursor;
                leftScroll = scroll;
                break;
              }
              // In the shop column the cursor cannot go beyond the row's second cell.
              if (cursor >= startCursor / 2 * 2 + 2) {
                cursor = startCursor / 2 * 2 + 1;
              }
              rightCursor = cursor;
              rightScroll = scroll;
              break;
            case -3:
              // Stepping left past the shop row's first cell moves to the second bag cell on the
              // same visible row. For example, rightCursor 4 with rightScroll 1 and leftScroll 0
              // gives leftCursor 3.
              if (cursor >= startCursor / 2 * 2) {
                cursor--;
              }
              if (tradeColumn == 1) {
                if (cursor < startCursor / 2 * 2) {
                  rightCursor = startCursor / 2 * 2;
                  rightScroll = scroll;
                  leftCursor = leftScroll * 2 + (rightCursor / 2 - rightScroll) * 2 + 1;
                  tradeColumn = 0;
                  break;
                }
                rightCursor = cursor;
                rightScroll = scroll;
                break;
              }
              if (cursor < startCursor / 2 * 2) {
                cursor = startCursor / 2 * 2;
              }
              leftCursor = cursor;
              leftScroll = scroll;
              break;
            case -2:
              // A move down that passes the end of itemBag is undone. With 36 cells the top row
              // caps at 35 / 2 - 2 = 15, keeping a three-row window.
              cursor += 2;
              if (cursor > itemBag.length - 1) {
                cursor -= 2;
              }
              if (cursor / 2 - scroll > 2) {
                scroll++;
                if (scroll > (itemBag.length - 1) / 2 - 2) {
                  scroll = (itemBag.length - 1) / 2 - 2;
                }
                // Which page reloads depends on the column and on whether the state is 26. The bag
                // column uses the equipment or item bag, the shop column uses the shop's equipment
                // or item list, and the page offset is scroll * 2.
                if (tradeColumn == 0) {
                  if (screenState == 26) {
                    refreshEquipPage(scroll * 2);
                  } else {
                    refreshItemPage(scroll * 2);
                  }
                } else if (screenState == 26) {
                  fillShopEquips(scroll * 2);
                } else {
                  fillShopItems(scroll * 2);
                }
              }
              if (tradeColumn == 0) {
                leftCursor = cursor;
                leftScroll = scroll;
                break;
              }
              rightCursor = cursor;
              rightScroll = scroll;
              break;
            case -1:
              cursor -= 2;
              if (cursor < 0) {
                cursor += 2;
              }
              if (cursor / 2 < scroll) {
                if (--scroll < 0) {
                  scroll = 0;
                }
                if (tradeColumn == 0) {
                  if (screenState == 26) {
                    refreshEquipPage(scroll * 2);
                  } else {
                    refreshItemPage(scroll * 2);
                  }
                } else if (screenState == 26) {
                  fillShopEquips(scroll * 2);
                } else {
                  fillShopItems(scroll * 2);
                }
              }
              if (tradeColumn == 0) {
                leftCursor = cursor;
                leftScroll = scroll;
                break;
              }
              rightCursor = cursor;
              rightScroll = scroll;
              break;
            default:
              break;
          }
          break;
        }
      case 27:
      case 28:
        // -7 returns to the trade state saved in prevState. The other keys work as in the other
        // pop-ups.
        if (keyCode == -7) {
          screenState = prevState;
          break;
        }
        if (keyCode == -3) {
          popupChoice = 0;
          break;
        }
        if (keyCode == -4) {
          popupChoice = 1;
          break;
        }
        if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
          break;
        }
        confirmAction();
        break;
      case 29:
      case 30:
      case 31:
      case 34:
        // Info states close only on fire, releasing the list images and returning to prevState.
        if (keyCode == -5) {
          listImages = null;
          screenState = prevState;
        }
        break;
      case 35:
        if (keyCode == -6) {
          // The outcome is taken from dialogAccepted and dialogType.
          new Thread(new DialogTask(this)).start();
          if (dialogAccepted) {
            // Every kind resumes the saved script mode; kinds 0 to 2 then start a script.
            currentMode = savedFrameCounter;
            switch (dialogType) {
              case 0:
                // Type 0 starts play from pack "/1.pak" and script "/1.s". It sets gs to 4, which
                // meets the gs >= 4 check that allows attacks in state 6.
                storyFlag = false;
                eventFlag = false;
                keyReleased(0);
                loadStage("/1.pak");
                setVariable("s", 0);
                setVariable("gs", 4);
                chatText = "/1.s";
                loadScript(currentScene, chatText);
                break;
              case 1:
                loadScript(currentScene, chatText);
                break;
              case 2:
                loadScript(currentScene, actors[hitIndex].script);
                break;
              case 3:
                // revive with full stats
                player.hp = player.maxHp;
                player.mp = player.maxMp;
                player.energy = player.maxEnergy;
                activeFx = 0;
                // Only one frame is loaded, and it plays as an effect at the hero's position.
                effectsImages = new Image[1];
                effectsImages[0] = loadImage("/mg0.png");
                addEffect(new Effect(effectsImages[0], player.x, player.y, 0, 0, 0, (byte) 2));
                screenState = 6;
                break;
              case 4:
                {
                  byte item = chosenItem;
                  // The item is stored as its id plus one. The tip shows only when addItem returns
                  // true, while bought equipment always sets a tip.
                  if (addItem((byte) (ITEM_ORDER[item] + 1))) {
                    player.status = new StringBuffer().append("\u5f97\u5230").append(potionTable[ITEM_ORDER[item]][0])
                        .toString();
                  }
                  screenState = 6;
                  listCursor = 0;
                  break;
                }
              case 5:
                {
                  byte equip = chosenEquip;
                  addEquip((byte) (EQUIP_ORDER[equip] + 1));
                  player.status = new StringBuffer().append("\u5f97\u5230").append(itemTable[EQUIP_ORDER[equip]][1])
                      .toString();
                  screenState = 6;
                  listCursor = 0;
                  listScroll = 0;
                  listPick = 0;
                  break;
                }
              default:
                break;
            }
            break;
          }
          // Declining a type 3 dialog resets the game and returns to the title. Any other type
          // restores the saved toggle flag, state and frame counter, and type 1 the script name
          // that the trigger replaced.
          if (dialogType == 3) {
            equipped = new byte[4];
            equipBag = new byte[36];
            itemBag = new byte[36];
            skillFlags = new byte[12];
            clearGame(true);
            loadStatusImages();
            break;
          }
          isFlipped = savedToggleFlag;
          screenState = prevState;
          currentMode = savedFrameCounter;
          if (dialogType == 1)
            chatText = scriptName;
          break;
        }
        if (keyCode == -7) {
          if (dialogType == 3) {
            equipped = new byte[4];
            equipBag = new byte[36];
            itemBag = new byte[36];
            skillFlags = new byte[12];
            clearGame(true);
            loadStatusImages();
            break;
          }
          isFlipped = savedToggleFlag;
          screenState = prevState;
          currentMode = savedFrameCounter;
          if (dialogType == 1)
            chatText = scriptName;
        }
        break;
      case 36:
        switch (keyCode) {
          case -7:
            screenState = 11;
            listCursor = 0;
            break;
          case -5:
          case Canvas.KEY_NUM5:
            // The chooser has two rows spaced rowHeight apart. Row 0 opens the item list (state
            // 37) and row rowHeight opens the equipment list (state 38), and the cursor wraps
            // between them.
            if (listCursor == 0) {
              screenState = 37;
              listCursor = 0;
              break;
            }
            if (listCursor == rowHeight) {
              screenState = 38;
              listCursor = 0;
            }
            break;
          case -2:
          case Canvas.KEY_NUM8:
            listCursor += rowHeight;
            if (listCursor > rowHeight) {
              listCursor = 0;
            }
            break;
          case -1:
          case Canvas.KEY_NUM2:
            listCursor -= rowHeight;
            if (listCursor < 0) {
              listCursor = rowHeight;
            }
            break;
          default:
            break;
        }
        break;
      case 37:
        switch (keyCode) {
          case -7:
            screenState = 36;
            listCursor = 0;
            listScroll = 0;
            break;
          case -5:
            // Here only listCursor is matched. The labels go up in steps of 27, so 0, 27, ... 189
            // select items 0 to 7.
            switch (listCursor) {
              case 0:
                chosenItem = 0;
                pushState(4);
                break;
              case 27:
                chosenItem = 1;
                pushState(4);
                break;
              case 54:
                chosenItem = 2;
                pushState(4);
                break;
              case 81:
                chosenItem = 3;
                pushState(4);
                break;
              case 108:
                chosenItem = 4;
                pushState(4);
                break;
              case 135:
                chosenItem = 5;
                pushState(4);
                break;
              case 162:
                chosenItem = 6;
                pushState(4);
                break;
              case 189:
                chosenItem = 7;
                pushState(4);
                break;
              default:
                break;
            }
            break;
          case -2:
          case Canvas.KEY_NUM8:
            // The cursor stops at the eighth visible row. After that, presses scroll the list down
            // by one row while more items remain.
            if (listCursor < rowHeight * 7) {
              listCursor += rowHeight;
              break;
            }
            listCursor = rowHeight * 7;
            if (listScroll / rowHeight + listCursor / rowHeight + 1 < ITEM_NAMES.length - 1) {
              listScroll += rowHeight;
            }
            break;
          case -1:
          case Canvas.KEY_NUM2:
            if (listCursor > 0) {
              listCursor -= rowHeight;
              break;
            }
            listCursor = 0;
            if (listScroll > 0) {
              listScroll -= rowHeight;
            }
            break;
          default:
            break;
        }
        break;
      case 38:
        switch (keyCode) {
          case -7:
            screenState = 36;
            listCursor = 0;
            listScroll = 0;
            break;
          case -5:
            // The scroll is added to the cursor, so labels 0 to 405 in steps of 27 select
            // equipment 0 to 15 in the full list.
            listPick = listCursor + listScroll;
            switch (listPick) {
              case 0:
                chosenEquip = 0;
                pushState(5);
                break;
              case 27:
                chosenEquip = 1;
                pushState(5);
                break;
              case 54:
                chosenEquip = 2;
                pushState(5);
                break;
              case 81:
                chosenEquip = 3;
                pushState(5);
                break;
              case 108:
                chosenEquip = 4;
                pushState(5);
                break;
              case 135:
                chosenEquip = 5;
                pushState(5);
                break;
              case 162:
                chosenEquip = 6;
                pushState(5);
                break;
              case 189:
                chosenEquip = 7;
                pushState(5);
                break;
              case 216:
                chosenEquip = 8;
                pushState(5);
                break;
              case 243:
                chosenEquip = 9;
                pushState(5);
                break;
              case 270:
                chosenEquip = 10;
                pushState(5);
                break;
              case 297:
                chosenEquip = 11;
                pushState(5);
                break;
              case 324:
                chosenEquip = 12;
                pushState(5);
                break;
              case 351:
                chosenEquip = 13;
                pushState(5);
                break;
              case 378:
                chosenEquip = 14;
                pushState(5);
                break;
              case 405:
                chosenEquip = 15;
                pushState(5);
                break;
              default:
                break;
            }
            break;
          case -2:
          case Canvas.KEY_NUM8:
            if (listCursor < rowHeight * 7) {
              listCursor += rowHeight;
              break;
            }
            listCursor = rowHeight * 7;
            // Scrolling stops once the top row index plus the eight visible rows equals
            // equipmentNames.length.
            if (listScroll / rowHeight + 8 != equipmentNames.length) {
              listScroll += rowHeight;
            }
            break;
          case -1:
          case Canvas.KEY_NUM2:
            if (listCursor > 0) {
              listCursor -= rowHeight;
              break;
            }
            listCursor = 0;
            if (listScroll > 0) {
              listScroll -= rowHeight;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // Every branch, including early breaks, reaches this line, so each stored key is handled
    // exactly once.
    keyPending = false;
  }
/*
 * Part of a MIDP canvas for a tile-based role-playing game, covering dialog setup, numeric sprite
 * text, tile-map scrolling, unit movement near the player and a few menu screens. The dialog
 * openers fill the shared dialogLines, dialogWidth, dialogHeight and screenState statics, which
 * paint code elsewhere reads. Map drawing has two stages: drawTiles renders tiles into an
 * offscreen image through bufferGraphics, and updateViewport redraws only newly exposed columns
 * and rows before copying that image to the screen. The key-held flags are set elsewhere, cleared
 * together in keyReleased and combined by handleDiagonal into diagonal moves.
 */

    public static final String[] itemHeaders = {"ID", "道具名字", "生命", "力量", "防禦", "內力", "佩帶部位", "道具描述"};
    public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public boolean upOrLeftHeld;
    public static ResPack currentObject;
    public static Image iconImage;
    public static Image[] roadImages;
    public boolean touchedPlayer;
    public int lastEndCol;
    public static int equipCount;
    public static int armScrollRow;
    public static int cursorIndex;
    public static int busy;
    public static int comboCount;
    public static int cursorRight;
    public static int equipRow;
    public int listPosition = 0; 
    public int speed = 5;
    public int iconFrame;
    public int skillLearnable = 0;
    public byte softKeyCode = 27;
    public int targetX;
    public int targetY;

    
    /**
     * Builds the detail text for a skill (kind -1) or an item (kinds 0 to 5) and selects the
     * screen that shows it. Kinds 0, 4 and 5 read itemTable and monsterStats, kinds 1 to 3 read
     * potionTable and shopPrices, and kinds 2 and 4 halve the listed price.
     */
    public void openDialog(int kind) {
        animFrame = 0;
        popupChoice = 0;
        listPosition = 0;
        // Keeps the screen state that was active before this call, because every branch below
        // overwrites screenState.
        prevState = screenState;
        int index = 0;
        //選項背景
        try {
            listImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                listImages[i] = Image.createImage(new StringBuffer()
                        .append("/list").append(i).append(".png").toString());
            }
        } catch (Exception ex) {}
        popupImages = new Image[2];
        popupImages[0] = loadImage("/select.png");
        popupImages[1] = loadImage("/use.png");
        //技能選項描述
        if (kind == -1) {
            String statusText = levelUpMessages[0];
            skillLearnable = 0;
            popupChoice = 1;
            if (skillLevels[selectedSkill] >= levelTable[selectedSkill][2]) {
                statusText = "已經達到最大等級，不能再升級";
            }
            if (selectedSkill <= unlockedSkillCount && skillLevels[selectedSkill] < levelTable[selectedSkill][2]) {
                statusText = levelUpMessages[1];
                skillLearnable = 1;
                popupChoice = 0;
            }
            String skillDescription = new StringBuffer()
                    .append(skillTable[selectedSkill][1]).append('\n')
                    .append(skillInfoLabels[0]).append(levelTable[selectedSkill][0]).append('\n')
                    .append(skillInfoLabels[1]).append(levelTable[selectedSkill][1]).append('\n')
                    .append(skillInfoLabels[2]).append(levelTable[selectedSkill][2]).append('\n')
                    .append("技能等級：").append(skillLevels[selectedSkill]).append('\n')
                    .append(statusText).append('\n')
                    .toString();
            if (skillLevels[selectedSkill] == 0) {
                skillDescription = new StringBuffer()
                        .append(skillDescription)
                        .append(skillInfoLabels[3]).append(levelTable[selectedSkill][3]).append('\n')
                        .toString();
            }
            // The skill case sets its own lines here. Kind -1 matches neither price branch below,
            // so these lines are not replaced.
            dialogLines = wrapText(skillDescription, 100);
            screenState = 19;
        } else if (kind == 0) {
            // Slots 0 to 3 read equipped directly. Higher slots read equipPage at bagCursor minus
            // bagScroll, which is the position within the visible list.
            if (equipCursor < 4) {
                index = equipped[equipCursor] - 1;
            } else {
                index = equipPage[bagCursor - bagScroll] - 1;
            }
            screenState = 18;
        } else if (kind == 1) {
            // The list is three wide, so the visible position is itemCursor minus three times the
            // scrolled rows. For example, itemCursor 7 with itemScroll 2 reads itemPage[1].
            index = itemPage[itemCursor - itemScroll * 3] - 1;
            screenState = 21;
        } else if (kind == 2) {
            // Kinds 2 to 5 use two-wide lists, subtracting twice the scrolled row count from the
            // cursor.
            index = itemPage[leftCursor - leftScroll * 2] - 1;
            screenState = 27;
        } else if (kind == 3) {
            index = shopPage[rightCursor - rightScroll * 2] - 1;
            screenState = 28;
        } else if (kind == 4) {
            index = equipPage[leftCursor - leftScroll * 2] - 1;
            screenState = 27;
        } else if (kind == 5) {
            index = shopPage[rightCursor - rightScroll * 2] - 1;
            screenState = 28;
        }
        int price = 0;
        // Column 5 of monsterStats is the base price. Kind 4 halves it with integer division, so a
        // price of 125 shows as 62.
        if (kind == 0 || kind == 4 || kind == 5) {
            price = monsterStats[index][5];
            if (kind == 4) {
                price /= 2;
            }
            dialogLines = wrapText(new StringBuffer()
                    .append(detailLabels[0]).append("：").append(itemTable[index][2]).append("\n")
                    .append(detailLabels[1]).append("：").append(itemTable[index][3]).append("\n")
                    .append(statLabels[0]).append("：").append("+").append(monsterStats[index][1]).append("\n")
                    .append(statLabels[1]).append("：").append("+").append(monsterStats[index][2]).append("\n")
                    .append(statLabels[2]).append("：").append("+").append(monsterStats[index][3]).append("\n")
                    .append(statLabels[3]).append("：").append(monsterStats[index][4]).append("\n")
                    .append(statLabels[4]).append("：").append("+").append(monsterStats[index][6]).append("\n")
                    .append("價格").append("：").append(price).append("金幣")
                    .toString(), 100);
        } else if (kind >= 1 && kind <= 3) {
            price = shopPrices[index][5];
            if (kind == 2) {
                price /= 2;
            }
            String statText = "";
            // Column 0 of shopPrices picks the single stat line: 0 shows column 1 with the first
            // potionStatLabels label, 1 shows column 4 with the second, and any other value adds no
            // stat line.
            if (shopPrices[index][0] == 0) {
                statText = new StringBuffer()
                        .append(potionStatLabels[0]).append("：")
                        .append("+").append(shopPrices[index][1]).append("\n")
                        .toString();
            } else if (shopPrices[index][0] == 1) {
                statText = new StringBuffer()
                        .append(potionStatLabels[1]).append("：")
                        .append("+").append(shopPrices[index][4]).append("\n")
                        .toString();
            }
            dialogLines = wrapText(new StringBuffer()
                    .append(detailLabels[0]).append("：").append(potionTable[index][1]).append("\n")
                    .append(detailLabels[1]).append("：").append(potionTable[index][2]).append("\n")
                    .append(statText)
                    .append("價格").append("：").append(price).append("金幣")
                    .toString(), 100);
        }
        // Every detail dialog is the same size: 138 pixels wide, and one text line plus 20 pixels
        // taller than menuHeight.
        dialogWidth = 138;
        dialogHeight = menuHeight + fontHeight + 20;
    }

    /**
     * Opens a one-message popup for each kind. The width is the message's pixel width plus 18 and
     * the height one line plus 20, apart from kind -2, which reserves a line for each
     * errorMessages entry. Kinds 1 to 3 leave animFrame unchanged.
     */
    public void openMessage(int kind) {
        try {
            listImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                listImages[i] = Image.createImage(new StringBuffer()
                        .append("/list").append(i).append(".png").toString());
            }
        } catch (Exception ex) {}
        if (kind == -2) {
            animFrame = 0;
            dialogWidth = font.stringWidth(errorMessages[0]) + 18;
            dialogHeight = errorMessages.length * fontHeight + 20;
            screenState = 34;
        } else if (kind == -1) {
            animFrame = 0;
            dialogWidth = font.stringWidth("任務完成！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 33;
        } else if (kind == 0) {
            animFrame = 0;
            dialogWidth = font.stringWidth("戰鬥失敗") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 13;
        } else if (kind == 1) {
            dialogWidth = font.stringWidth("金錢不夠！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 29;
        } else if (kind == 2) {
            dialogWidth = font.stringWidth("等級不夠！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 30;
        } else if (kind == 3) {
            dialogWidth = font.stringWidth("箱子已滿！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 31;
        } else if (kind == 4) {
            dialogWidth = font.stringWidth("正在保存資料...") + 18;
            dialogHeight = fontHeight + 20;
            animFrame = 0;
            screenState = 32;
        }
    }

    // Draws digits and symbols from a horizontal sprite strip, one cell per character
    public void drawDigitString(String text, Image sheet, int x, int y, int width) {
        int spriteHeight = sheet.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyphIndex;
            if (text.charAt(i) == '/' || text.charAt(i) == '+' || text.charAt(i) == '*') {
                glyphIndex = 10;
            } else if (text.charAt(i) == '%' || text.charAt(i) == '-' || text.charAt(i) == '#') {
                glyphIndex = 11;
            } else {
                glyphIndex = text.charAt(i) - 48;
            }
            graphics.setClip(x + i * width, y, width, spriteHeight);
            graphics.drawImage(sheet, x + (i - glyphIndex) * width, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads /p0.png to /p2.png in order. initMenu stores the result in panelImages.
     */
    public Image[] loadPanelFrames() {
        Image[] panelFrames = new Image[3];
        for (int i = 0; i < 3; i++) {
            panelFrames[i] = loadImage(new StringBuffer().append("/p").append(i).append(".png").toString());
        }
        return panelFrames;
    }

    /**
     * Loads the menu images and creates the HUD panel. The panel is given two vertical positions,
     * one just below the bottom edge and one with the image resting on it, then the screen is
     * switched to state 15 with the animation counter reset.
     */
    public void initMenu() {
        daoImage = loadImage("/dao.png");
        roleMenuImages = new Image[1];
        roleMenuImages[0] = loadImage("/gameMenu.png");
        rolePanel = new Panel(roleMenuImages, null, 0, screenHeight + roleMenuImages[0].getHeight(),
                0, screenHeight - roleMenuImages[0].getHeight(), 0, -5, 20, (byte) 1);
        panelImages = loadPanelFrames();
        screenState = 15;
        animFrame = 0;
    }

    /**
     * Any key release clears every held flag, so letting go of one key in a two-key combination
     * also drops the other.
     */
    protected final void keyReleased(int keyCode) {
        keyPending = false;
        cancelHeld = false;
        okHeld = false;
        actionHeld = false;
        downOrRightHeld = false;
        upOrLeftHeld = false;
        downOrLeftHeld = false;
        upOrRightHeld = false;
    }

    /**
     * The conditions are checked in order and the first match wins. Each straight key sets two of
     * the four flags, so one key press moves in one of the directions 5 to 8.
     */
    public void handleDiagonal() {
        if (upOrRightHeld && upOrLeftHeld) {
            moveToTile(5);
        } else if (upOrRightHeld && downOrRightHeld) {
            moveToTile(6);
        } else if (downOrLeftHeld && upOrLeftHeld) {
            moveToTile(7);
        } else if (downOrLeftHeld && downOrRightHeld) {
            moveToTile(8);
        }
    }

    /**
     * Turns a live unit toward the player when it is within two tiles on both axes, then walks it
     * through each entry of its path. A blocked step reverses directions 1↔2 and 3↔4, and any
     * other direction falls back to 1. Afterwards the facing saved after the turn is restored. If
     * touchedPlayer was set after any step, the unit's state becomes 1. The method always returns
     * false, so callers learn of contact only through that state.
     */
    public boolean moveUnit(Actor unit) {
        if (unit.removed || !unit.active) {
            return false;
        }
        // Distances are whole tiles, rounded down. A unit exactly level with the player on either
        // axis matches none of the four branches and keeps its facing.
        int dx = Math.abs(unit.x - player.x) / tileWidth;
        int dy = Math.abs(unit.y - player.y) / tileHeight;
        if (dx <= 2 && dy <= 2) {
            if (unit.x > player.x && unit.y > player.y) {
                unit.setDirection(5);
            } else if (unit.x > player.x && unit.y < player.y) {
                unit.setDirection(7);
            } else if (unit.x < player.x && unit.y < player.y) {
                unit.setDirection(8);
            } else if (unit.x < player.x && unit.y > player.y) {
                unit.setDirection(6);
            }
        }
        // Saved after the turn toward the player, so that facing is what remains once the path
        // steps below have changed the direction.
        byte originalDir = unit.facing;
        boolean collided = false;
        for (int s = 0; s < unit.path.length; s++) {
            unit.setStep(unit.path[s]);
            if (canMove(unit)) {
                if (blocked) {
                    int reversed = 1;
                    switch (unit.facing) {
                        case 1: reversed = 2; break;
                        case 2: reversed = 1; break;
                        case 3: reversed = 4; break;
                        case 4: reversed = 3; break;
                    }
                    applyDirection(unit, (byte) reversed);
                } else {
                    advanceUnit(unit);
                }
            }
            if (touchedPlayer) {
                collided = true;
            }
        }
        unit.setDirection(originalDir);
        if (collided) {
            unit.setAction((byte) 1);
        }
        return false;
    }

    /**
     * The visible tile range is computed from the camera, where a negative camera offset means a
     * scroll right or down. The cached range is held in lastStartCol and lastEndCol (columns) and
     * lastStartRow and lastEndRow (rows). Setting redrawAll forces a full clear and redraw, which
     * also sets that cache.
     */
    public void updateViewport() {
        int firstCol = -cameraX / tileWidth;
        int endCol = firstCol + drawCols - 1;
        int firstRow = -cameraY / tileHeight;
        int endRow = firstRow + drawRows - 1;
        int fromCol;
        int toCol;
        int fromRow;
        int toRow;
        if (redrawAll) {
            redrawAll = false;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            drawTiles(firstCol, firstRow, endCol, endRow);
            lastStartCol = firstCol;
            lastEndCol = endCol;
            lastStartRow = firstRow;
            lastEndRow = endRow;
        }
        // Only columns that newly came into view are drawn. For example, with drawCols 12, a move
        // from columns 3–14 to 4–15 draws column 15 alone, into the slot of column 3. The clamps
        // stop a jump of more than a screen from drawing outside the new range.
        if (lastStartCol != firstCol) {
            if (firstCol < lastStartCol) {
                fromCol = firstCol;
                toCol = lastStartCol - 1;
                if (toCol > endCol) {
                    toCol = endCol;
                }
            } else {
                fromCol = lastEndCol + 1;
                toCol = endCol;
                if (fromCol < firstCol) {
                    fromCol = firstCol;
                }
            }
            // Columns are drawn with the old row range and the column cache is updated before the
            // row pass. The row pass then uses the new columns, so a diagonal move also fills the
            // corner tiles.
            drawTiles(fromCol, lastStartRow, toCol, lastEndRow);
            lastStartCol = firstCol;
            lastEndCol = endCol;
        }
        if (lastStartRow != firstRow) {
            if (firstRow < lastStartRow) {
                fromRow = firstRow;
                toRow = lastStartRow - 1;
                if (toRow > endRow) {
                    toRow = endRow;
                }
            } else {
                fromRow = lastEndRow + 1;
                toRow = endRow;
                if (fromRow < firstRow) {
                    fromRow = firstRow;
                }
            }
            drawTiles(lastStartCol, fromRow, lastEndCol, toRow);
            lastStartRow = firstRow;
            lastEndRow = endRow;
        }
        // The offscreen image wraps modulo its size. If the view's right edge, taken modulo
        // bufferWidth, is greater than its left edge, the view lies in one piece horizontally.
        // Otherwise it spans the seam and is drawn in two parts. For example, with bufferWidth
        // 192, screenWidth 176 and -cameraX 100, the left part covers 92 pixels and the right part
        // 84.
        int viewLeft = -cameraX % bufferWidth;
        int viewRight = (-cameraX + screenWidth) % bufferWidth;
        int viewTop = -cameraY % bufferHeight;
        int viewBottom = (-cameraY + screenHeight) % bufferHeight;
        if (viewRight > viewLeft) {
            if (viewBottom > viewTop) {
                graphics.drawImage(backgroundImage, -viewLeft, -viewTop, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, 0, screenWidth, bufferHeight - viewTop);
                graphics.drawImage(backgroundImage, -viewLeft, -viewTop, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, bufferHeight - viewTop, screenWidth, viewBottom);
                graphics.drawImage(backgroundImage, -viewLeft, bufferHeight - viewTop, Graphics.TOP | Graphics.LEFT);
            }
        } else if (viewBottom > viewTop) {
            graphics.setClip(0, 0, bufferWidth - viewLeft, screenHeight);
            graphics.drawImage(backgroundImage, -viewLeft, -viewTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bufferWidth - viewLeft, 0, viewRight, screenHeight);
            graphics.drawImage(backgroundImage, bufferWidth - viewLeft, -viewTop, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(0, 0, bufferWidth - viewLeft, bufferHeight - viewTop);
            graphics.drawImage(backgroundImage, -viewLeft, -viewTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bufferWidth - viewLeft, 0, viewRight, bufferHeight - viewTop);
            graphics.drawImage(backgroundImage, bufferWidth - viewLeft, -viewTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, bufferHeight - viewTop, bufferWidth - viewLeft, viewBottom);
            graphics.drawImage(backgroundImage, -viewLeft, bufferHeight - viewTop, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(bufferWidth - viewLeft, bufferHeight - viewTop, viewRight, viewBottom);
            graphics.drawImage(backgroundImage, bufferWidth - viewLeft, bufferHeight - viewTop, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip, because later drawing on graphics expects it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * mapTiles and collisionMap are indexed [column][row], and mapColumns is the column count. Tile
     * ids are one-based positions in a sheet laid out row by row, and their sign is ignored for
     * drawing. For example, with 8 tiles per row, id 10 comes from sheet column 1, row 1. Id 0 is
     * filled black.
     */
    public void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        int tilesPerRow = backBuffer.getWidth() / tileWidth;
        bufferGraphics.setColor(0);
        for (int col = startCol; col <= endCol; col++) {
            if (col >= 0 && col < mapColumns) {
                // Slots wrap modulo drawCols and drawRows, matching how updateViewport reuses the
                // offscreen image.
                int px = (col % drawCols) * tileWidth;
                for (int row = startRow; row <= endRow; row++) {
                    if (row >= 0 && row < mapRows) {
                        int py = (row % drawRows) * tileHeight;
                        int tileIndex = mapTiles[col][row];
                        if (tileIndex < 0) {
                            tileIndex *= -1;
                        }
                        int sx = ((tileIndex - 1) % tilesPerRow) * tileWidth;
                        int sy = ((tileIndex - 1) / tilesPerRow) * tileHeight;
                        bufferGraphics.setClip(px, py, tileWidth, tileHeight);
                        if (tileIndex != 0) {
                            bufferGraphics.drawRegion(backBuffer, sx, sy, tileWidth, tileHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
                        } else {
                            bufferGraphics.fillRect(px, py, tileWidth, tileHeight);
                        }
                        int overlayIndex = collisionMap[col][row];
                        if (overlayIndex < 0) {
                            overlayIndex *= -1;
                        }
                        int ox = ((overlayIndex - 1) % tilesPerRow) * tileWidth;
                        int oy = ((overlayIndex - 1) / tilesPerRow) * tileHeight;
                        // The overlay layer is drawn over the base tile only for ids 1 to
                        // maxObjects - 1. Its id 0 leaves the base tile visible.
                        if (overlayIndex != 0 && overlayIndex <= maxObjects - 1) {
                            bufferGraphics.drawRegion(backBuffer, ox, oy, tileWidth, tileHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the screen, frames a 95×50 box at (80,160), then draws a 25-pixel highlight bar offset
     * by listCursor behind the category labels, which sit 25 pixels apart.
     */
    public void drawShopButtons() {
        graphics.setColor(0xFFFF);
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0x0);
        graphics.drawRect(79, 79 + 80, 97, 52);
        graphics.setColor(0xF0F0F0);
        graphics.setClip(80, 80 + 80, 95, 50);
        graphics.fillRect(80, 80 + 80, 95, 50);
        graphics.setColor(0xFF00);
        graphics.fillRect(80, 80 + listCursor + 80, 95, 25);
        graphics.setColor(0x310003);
        graphics.drawString(shopCategories[0], 90, 160, 0);
        graphics.drawString(shopCategories[1], 90, 160 + 25, 0);
    }
    
    
    /**
     * Draws a centred list box 120 pixels wide and rowHeight*8 tall. The row at listCursor gets a
     * highlight, and the lines scroll up by listScroll. The clip set just before the text hides lines
     * scrolled outside the box.
     */
    private void drawShopList(Graphics g, String[] lines) {
        g.setClip(0, 0, getWidth(), getHeight());
    	g.setColor(0xFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect((getWidth() - 120) / 2, (getHeight() - rowHeight * 8) / 2, 120, rowHeight * 8);
        g.setColor(0xFF00);
        g.fillRect((getWidth() - 120) / 2 + 1, (getHeight() - rowHeight * 8) / 2 + 1, 119, rowHeight * 8 - 1);
        g.setClip((getWidth() - 120) / 2, (getHeight() - rowHeight * 8) / 2, 120, rowHeight * 8);
        g.setFont(largeFont);
        g.setColor(0xFF0000);
        g.fillRect((getWidth() - 120) / 2 + 1, (getHeight() - rowHeight * 8) / 2 + 1 + listCursor, 119, rowHeight);
        for (int i = 0; i < lines.length; i++) {
        
            g.setColor(0);
            // Each line is centred using the large font's width and nudged 2 pixels left. Rows are
            // rowHeight pixels apart, starting 5 pixels below the box top.
            g.drawString(lines[i], (getWidth() - largeFont.stringWidth(lines[i])) / 2 - 2, (getHeight() - rowHeight * 8) / 2 + 5 + i * rowHeight - listScroll, Graphics.TOP | Graphics.LEFT);
        }
    }
/*
 * Renders every screen of the game from one paint callback that branches on the shared static
 * screenState: logo, title menu, full-screen text, the in-game map with depth-sorted units,
 * effects and HUD layers, story dialogue, popups, the loading bar, the about screen and the shop
 * lists. Each paint also moves the state it draws forward (curtainY, bannerY, charIndex,
 * countdown, effect lifetimes). Some states also change screenState, save, or reset and load a
 * level from inside paint. The Graphics passed in is kept in the static graphics field only while
 * paint runs, so the draw helpers can reach it. frameReady is set to 1 once a frame is finished.
 */

/**
 * Most drawing state is static, so paint and the helper methods read and write the same fields
 * without passing them around.
 */

	public boolean active = true;
	/**
	 * Indexed directly by soundSetting, so soundSetting must stay 0 or 1.
	 */
	public static final String toggleLabels[] = { "\u95dc", "\u958b" };
	/**
	 * Selects the branch of paint; several values (16, 17, 20, 23, 24) draw the map only while the
	 * matching panel's openState is non-zero.
	 */
	public static byte screenState;
	/**
	 * Set on the Graphics at the start of every paint; fontHeight is the line spacing for the
	 * credit and about text.
	 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Image speakerImage;
	public static Image[] frameImages;
	public static Image nextPageImage;
	/**
	 * Story pages show two lines: storyLineIndex is the page's first line, lineOffset (0 or 1) is
	 * the line being revealed, charIndex is how many of its characters are drawn, and storyPageDone
	 * turns on once the reveal ends.
	 */
	public static String[] storyLines;
	/**
	 * 0 puts the speaker portrait at the left edge, any other value at the right edge.
	 */
	public int speakerSide;
	public boolean pageComplete;
	public static Image logoImage;
	public static Image[] menuImages;
	public static Image[] arrowImages;
	public static Image loadingBarImage;
	public static byte soundSetting = 1;
	/**
	 * Fixed capacity of 200; unitCount and effectCount are the lengths of the used prefix, and
	 * finished effect slots are nulled in place rather than compacted.
	 */
	public static Actor[] units = new Actor[200];
	/**
	 * Shared frame counter for blinking, bobbing and popup timing; the title screen holds it at 0
	 * while the curtain is still moving.
	 */
	public static int animFrame;
	public int loadTotal;
	public static int audioMode;
	public static int frameReady = 0;
	public boolean hasSaveData = false;
	/**
	 * curtainY and bannerY both move by scrollSpeed each title frame, and each phase ends only
	 * when its value drops below a negative bound, so scrollSpeed must be negative for the title
	 * to finish.
	 */
	public int curtainY;
	public int bannerY;
	public static int globalCounter;
	public static int normalStatB = 0;
	public static int normalStatA = 0;
	public boolean flashing = false;
	public boolean letterbox = false;
	public int letterboxHeight;
	public boolean statusFlag;
	public String noticeTextLines[];
	public String lastMessage = "";
	public int pendingState = 0;
	public boolean isTransitioning;
	public boolean autoPlay;
	public int hitEffectKind;
	/**
	 * When set in state 6, the transformation is applied on one frame: stats from
	 * formBefore/formAfter, hp refilled to maxHp, a message shown, and the flag cleared.
	 */
	public boolean transformPending;
	public int formBefore;
	public int formAfter;
	public int aboutMode;
	/**
	 * Shown on screen 35 unless aboutMode is 3, centered line by line from y 40.
	 */
	public static final String creditsText[] = { "\u5de6\u8edf\u9375\u78ba\u5b9a", "\u53f3\u8edf\u9375\u53d6\u6d88",
			"\u672c\u64cd\u4f5c\u6536\u8cbb\u5169\u5143", "\u8acb\u652f\u6301\u6b63\u7248\u8b1d\u8b1d" };
	public static final String confirmOptions[] = { "\u64cd\u4f5c", "\u53d6\u6d88" };
	public Image backdropImage;

	protected final void paint(Graphics g) {
		// A null Graphics returns before anything changes, so frameReady stays as it was.
		if (g == null) {
			return;
		}
		// Draw helpers use this static reference; it is cleared at the end of paint, so they only
		// work during a paint call.
		graphics = g;
		graphics.setFont(font);
		switch (screenState) {
			case 1:
				if (logoImg != null) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					// Anchor 3 (HCENTER|VCENTER) centers the logo on the white-filled screen.
					graphics.drawImage(logoImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(fallbackMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// curtain scrolls up before the title appears
				if (curtainY > -screenHeight) {
					// Tiles menuImages[4] down two columns at x 0 and 176, then caps each column
					// with menuImages[5]; e.g. height 208 and tile height 16 give 13 rows with the
					// cap at curtainY + 208.
					int height = menuImages[4].getHeight();
					for (int row = 0; row < screenHeight / height; row++) {
						graphics.drawImage(menuImages[4], 0, curtainY + height * row, Graphics.TOP | Graphics.LEFT);
						graphics.drawImage(menuImages[4], 176, curtainY + height * row, Graphics.TOP | Graphics.LEFT);
					}
					graphics.drawImage(menuImages[5], 0, curtainY + height * (screenHeight / height), Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(menuImages[5], 176, curtainY + height * (screenHeight / height), Graphics.TOP | Graphics.LEFT);
					curtainY += scrollSpeed;
					// Holding animFrame at 0 makes the blink phase below start from frame 0 once
					// the curtain has gone.
					animFrame = 0;
				} else {
					graphics.drawImage(menuImages[2], (screenWidth - menuImages[2].getWidth()) / 2,
							(screenHeight - menuImages[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					// Frames 0, 2 and 4 draw menuImages[3] over menuImages[2] and frames 1 and 3
					// do not, giving three blinks; from frame 5 on the banner phase runs.
					if (animFrame <= 4 && animFrame % 2 == 0) {
						graphics.drawImage(menuImages[3], (screenWidth - menuImages[3].getWidth()) / 2,
								(screenHeight - menuImages[3].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					} else if (animFrame > 4) {
						int width = menuImages[9].getWidth();
						// The clip starts 17 pixels below the banner top, so menuImages[1] appears
						// only in the area the rising banner has passed.
						graphics.setClip(0, bannerY + 17, screenWidth, screenHeight + 17);
						graphics.drawImage(menuImages[1], (screenWidth - menuImages[1].getWidth()) / 2,
								(screenHeight - menuImages[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						if (bannerY > -menuImages[9].getHeight()) {
							// Above this height the banner is tiled across the full width; lower
							// down only one centered tile is drawn. screenWidth / width + 1 tiles
							// cover a partial last column, e.g. width 40 on 176 pixels gives 5
							// tiles.
							if (bannerY < (screenHeight - menuImages[2].getHeight()) / 2 + 132) {
								for (int col = 0; col < screenWidth / width + 1; col++) {
									graphics.setClip(width * col, bannerY, width, menuImages[9].getHeight());
									// Alternates menuImages[9] and [10] each frame.
									graphics.drawImage(menuImages[9 + animFrame % 2], width * col, bannerY, Graphics.TOP | Graphics.LEFT);
								}
							} else {
								graphics.setClip((screenWidth - width) / 2, bannerY, width, menuImages[9].getHeight());
								graphics.drawImage(menuImages[9 + animFrame % 2], (screenWidth - width) / 2, bannerY, Graphics.TOP | Graphics.LEFT);
							}
							bannerY += scrollSpeed;
						}
					}
				}
				// Once the banner is above the top it is clamped there, and the menu with cycling
				// images 6 to 8 is drawn from then on.
				if (bannerY <= -menuImages[9].getHeight()) {
					bannerY = -menuImages[9].getHeight();
					graphics.drawImage(menuImages[1], (screenWidth - menuImages[1].getWidth()) / 2,
							(screenHeight - menuImages[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(menuImages[6 + animFrame % 3],
							(screenWidth - menuImages[6 + animFrame % 3].getWidth()) / 2, screenHeight - 60, Graphics.TOP | Graphics.LEFT);
					String label = menuItems[menuCursor];
					if (deviceType != 3 && menuCursor == 2) {
						label = new StringBuffer().append(label).append(toggleLabels[soundFlag]).toString();
					}
					if (menuCursor == 1 && !hasRecord) {
						label = noRecord;
					}
					// Arrows are placed from the width of menuItems[0], not the shown label, so
					// they keep their place as the label changes; e.g. width 48 on 176 pixels
					// gives arrowX 35, the label at 64 and the right arrow at 117.
					int stringWidth = font.stringWidth(menuItems[0]);
					int arrowX = (screenWidth - stringWidth) / 2 - 24 - 5;
					int arrowY = screenHeight - 52;
					// The two arrows move by one pixel on opposite frames, so one is always pushed
					// out while the other is back.
					graphics.drawImage(titleExtras[0], arrowX + animFrame % 2, arrowY, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(titleExtras[1], arrowX + 29 + stringWidth + 5 + (animFrame + 1) % 2, arrowY, Graphics.TOP | Graphics.LEFT);
					arrowY -= 7;
					// The -7 above and +7 here cancel out, so the label is drawn at the arrows'
					// original y.
					drawOutlinedText(label, arrowX + 29, arrowY + 7, 16711680, 16776960);
				}
				break;
			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawTextBox(dialogLines, 0, 0, screenWidth, screenHeight);
				break;
			case 6:
			case 8:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				// The map scene is drawn for the states listed here; the other grouped states (18,
				// 19, 21, 27 to 30) draw only the panels and popups over whatever the screen
				// already holds.
				if (screenState == 6 || screenState == 11 || screenState == 12 || screenState == 8 || screenState == 15
						|| screenState == 16 && roleInfoPanel.openState != 0
						|| screenState == 17 && battleWindow.openState != 0
						|| screenState == 20 && armPanel.openState != 0
						|| screenState == 23 && menuPanel.openState != 0
						|| screenState == 24 && bagPanel.openState != 0 || screenState == 34 || screenState == 25
						|| screenState == 26 || screenState == 13 || screenState == 33 || screenState == 31
						|| screenState == 32) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					updateViewport();
					// Flash cycle over three frames: white fill, black fill, then no fill so the
					// map shows through.
					if (lightningActive || healActive) {
						if (animFrame % 3 == 0) {
							graphics.setColor(16777215);
						} else if (animFrame % 3 == 1) {
							graphics.setColor(0);
						}
						if (animFrame % 3 != 2) {
							graphics.fillRect(0, 0, screenWidth, screenHeight);
						}
					}
					drawDoctorHeal();
					// Sized for every unit, but only the first visibleCount entries are filled and
					// used.
					int[] order = new int[unitCount];
					int[] depth = new int[unitCount];
					int visibleCount = 0;
					for (int n = 0; n < depth.length; n++) {
						if (!actors[n].removed && isOnScreen(actors[n])) {
							depth[visibleCount] = actors[n].y + actors[n].sortOffset;
							order[visibleCount] = n;
							visibleCount++;
						}
					}
					// sort visible units by depth so nearer ones are drawn last
					for (int m = 0; m < visibleCount; m++) {
						for (int n = m + 1; n < visibleCount; n++) {
							if (depth[m] > depth[n]) {
								int tempDepth = depth[m];
								depth[m] = depth[n];
								depth[n] = tempDepth;
								int tempIndex = order[m];
								order[m] = order[n];
								order[n] = tempIndex;
							}
						}
					}
					for (int n = 0; n < visibleCount; n++) {
						actors[order[n]].draw(cameraX, cameraY);
					}
					// Effects are drawn after all units, so they always appear on top.
					for (int n = 0; n < effectCount; n++) {
						if (effects[n] != null) {
							effects[n].draw(cameraX, cameraY);
						}
					}
					// Updating after drawing means a change made by update shows on the next
					// frame; finished effects leave null slots that both loops skip.
					for (int n = 0; n < effectCount; n++) {
						if (effects[n] != null) {
							if (effects[n].finished) {
								effects[n] = null;
							} else {
								effects[n].update();
							}
						}
					}
					drawPlayerBars();
					if (lastMessage != null) {
						// Clipped to the top 80 pixels so the message cannot run over the rest of
						// the screen.
						graphics.setClip(0, 0, screenWidth, 80);
						graphics.setColor(16776960);
						graphics.drawString(lastMessage, 30, 4, Graphics.TOP | Graphics.LEFT);
					}
					drawStatusBars();
					drawMinimap();
					drawNotice();
					drawStrengthWarning();
					drawDragonWarning();
					drawMenuWarning();
					drawMessage();
					drawLightning();
					if (screenState == 6) {
						if (transformPending) {
							String text = new StringBuffer().append(player.name).append(transformMessages[0]).toString();
							// The message is built after changeType, so it reports
							// player.attack and player.defense as they are after the call.
							changeType(formBefore, formAfter);
							player.hp = player.maxHp;
							showMessage(new StringBuffer().append(text).append(transformMessages[2]).append(player.attack)
									.append(transformMessages[3]).append(player.defense).toString());
							transformPending = false;
						}
						if (player.form == 1 || player.form == 3) {
							countdown--;
							if (countdown <= 0) {
								countdown = 0;
								if (player.form == 1 || player.form == 3) {
									changeType(playerForm, previousForm);
									showMessage(new StringBuffer().append(transformMessages[1]).append(player.name)
											.append(transformMessages[2]).append(player.attack)
											.append(transformMessages[3]).append(player.defense).toString());
								}
							}
						}
					}
				}
				if (screenState == 11) {
					drawMenuPanel((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
				} else if (screenState == 13 || screenState == 33) {
					// The result popup stays for the first 20 values of animFrame; after that,
					// state 13 goes to screen 3 and state 33 clears progress and starts the level
					// again.
					if (animFrame < 20) {
						drawFrame(listImages, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2,
								dialogWidth, dialogHeight);
						graphics.setColor(14211288);
						graphics.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth,
								dialogHeight);
						String text;
						if (screenState == 13) {
							text = "\u6230\u9b25\u5931\u6557";
						} else {
							text = "\u4efb\u52d9\u5b8c\u6210\uff01";
						}
						graphics.drawString(text, (screenWidth - dialogWidth) / 2 + 9, (screenHeight - dialogHeight) / 2 + 10,
								Graphics.TOP | Graphics.LEFT);
					} else if (screenState == 13) {
						pushState(3);
					} else {
						equipped = new byte[4];
						equipBag = new byte[36];
						itemBag = new byte[36];
						skillFlags = new byte[12];
						clearGame(true);
						loadStatusImages();
					}
				}
				switch (screenState) {
					case 8:
						{
							// Fixed 44-pixel box holding two text lines, at +4 and +24 from its
							// top.
							int boxHeight = 44;
							drawFrame(backgroundImages, 0, screenHeight - boxHeight, screenWidth, boxHeight);
							graphics.setClip(0, screenHeight - boxHeight - speakerImage.getHeight(), screenWidth,
									speakerImage.getHeight() + boxHeight);
							if (speakerSide == 0) {
								graphics.drawImage(speakerImage, 0, screenHeight - boxHeight - speakerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage(speakerImage, screenWidth - speakerImage.getWidth(),
										screenHeight - boxHeight - speakerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
							}
							if (storyPageDone) {
								// The next-page arrow moves by 0 or 1 pixel, changing every two
								// frames, and stays still on the last page.
								int bounce = animFrame / 2 % 2;
								if (storyLineIndex + lineOffset >= storyLines.length - 1) {
									bounce = 0;
								}
								graphics.drawImage(nextPageImage, screenWidth - nextPageImage.getWidth() - 4,
										screenHeight - nextPageImage.getHeight() - 4 + bounce, Graphics.TOP | Graphics.LEFT);
							}
							graphics.setColor(16777215);
							if (lineOffset == 0) {
								graphics.drawString(storyLines[storyLineIndex].substring(0, charIndex), 4,
										screenHeight - boxHeight + 4, Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawString(storyLines[storyLineIndex], 4, screenHeight - boxHeight + 4, Graphics.TOP | Graphics.LEFT);
								graphics.drawString(storyLines[storyLineIndex + 1].substring(0, charIndex), 4,
										screenHeight - boxHeight + 24, Graphics.TOP | Graphics.LEFT);
							}
							// reveal the text one character per frame
							if (charIndex <= storyLines[storyLineIndex + lineOffset].length() - 1) {
								charIndex++;
								break;
							}
							lineOffset++;
							if (lineOffset <= 1 && storyLineIndex + lineOffset <= storyLines.length - 1) {
								charIndex = 0;
								break;
							}
							lineOffset--;
							storyPageDone = true;
							break;
						}
					case 12:
						{
							drawFrame(backgroundImages, 0, 0, screenWidth, screenHeight);
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(16777215);
							// Centers the block vertically; e.g. height 208, fontHeight 16 and 4
							// lines start at y 72.
							int top = (screenHeight - fontHeight * noticeTextLines.length) / 2;
							for (int line = 0; line < noticeTextLines.length; line++) {
								graphics.drawString(noticeTextLines[line], 4, top + fontHeight * line, Graphics.TOP | Graphics.LEFT);
							}
							break;
						}
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 34:
						{
							// Every existing panel is updated each frame even when its draw is
							// skipped (battleWindow in 18 and 31, armPanel in 21, menuPanel in 19,
							// battlePanel in 27); later panels draw over earlier ones.
							if (rolePanel != null) {
								rolePanel.update();
								rolePanel.draw();
							}
							if (roleInfoPanel != null) {
								roleInfoPanel.update();
								roleInfoPanel.draw();
							}
							if (battleWindow != null) {
								battleWindow.update();
								if (screenState != 18 && screenState != 31) {
									battleWindow.draw();
								}
							}
							if (armPanel != null) {
								armPanel.update();
								if (screenState != 21) {
									armPanel.draw();
								}
							}
							if (menuPanel != null) {
								menuPanel.update();
								if (screenState != 19) {
									menuPanel.draw();
								}
							}
							if (bagPanel != null) {
								bagPanel.update();
								bagPanel.draw();
							}
							if (battlePanel != null) {
								battlePanel.update();
								if (screenState != 27) {
									battlePanel.draw();
								}
							}
							// These states lay the centered dialog text box over the panels.
							if (screenState == 19 || screenState == 18 || screenState == 21 || screenState == 27
									|| screenState == 28) {
								drawTextBox(dialogLines, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2,
										dialogWidth, dialogHeight);
							}
							// Only states 29 to 32 and 34 go on to the popup box below.
							if (screenState != 29 && screenState != 30 && screenState != 31 && screenState != 32
									&& screenState != 34) {
								break;
							}
							int boxX = (screenWidth - dialogWidth) / 2;
							int boxY = (screenHeight - dialogHeight) / 2;
							drawFrame(listImages, boxX, boxY, dialogWidth, dialogHeight);
							graphics.setColor(14211288);
							// The clip starts at the text origin inside the popup frame.
							graphics.setClip(boxX + 9, boxY + 10, dialogWidth, dialogHeight);
							if (screenState == 34) {
								graphics.drawString(errorMessages[0], boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
								graphics.drawString(errorMessages[1], boxX + 9, boxY + 10 + fontHeight, Graphics.TOP | Graphics.LEFT);
								break;
							}
							if (screenState == 29) {
								graphics.drawString("\u91d1\u9322\u4e0d\u5920\uff01", boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
								break;
							}
							if (screenState == 30) {
								graphics.drawString("\u7b49\u7d1a\u4e0d\u5920\uff01", boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
								break;
							}
							if (screenState == 31) {
								graphics.drawString("\u7bb1\u5b50\u5df2\u6eff\uff01", boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
								break;
							}
							if (screenState == 32) {
								graphics.setClip(0, 0, screenWidth, screenHeight);
								graphics.drawString("\u6b63\u5728\u4fdd\u5b58\u8cc7\u6599...", boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
								// save on the frame after the notice has been shown
								if (animFrame == 1) {
									saveRole();
								} else if (animFrame > 1) {
									// On frames after the save, the popup images are released and
									// the game returns to state 6 by setting screenState directly.
									listImages = null;
									screenState = 6;
								}
							}
							break;
						}
					default:
						break;
				}
				break;
			case 9:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// The bar image holds two 16-pixel strips: the top strip is drawn in full, then
				// the image is shifted up 16 so its lower strip shows, clipped to 120 * loadStep /
				// (loadTotal - 1) pixels; e.g. loadTotal 11 and loadStep 5 give 60 pixels and 50
				// percent.
				graphics.setClip(55, screenHeight - 50, loadingBarImage.getWidth(), 16);
				graphics.drawImage(loadingBarImage, 55, screenHeight - 50, Graphics.TOP | Graphics.LEFT);
				// Clamping keeps the fill at most 120 pixels and the percentage at most 100.
				if (loadStep > loadTotal - 1) {
					loadStep = loadTotal - 1;
				}
				graphics.setClip(55, screenHeight - 50, 120 * loadStep / (loadTotal - 1), 16);
				graphics.drawImage(loadingBarImage, 55, screenHeight - 50 - 16, Graphics.TOP | Graphics.LEFT);
				// The percentage is drawn with numberImage glyphs, centered using the font's width
				// for the same digits, and the "%" is placed after that width plus 4 pixels.
				drawDigitString(new StringBuffer().append("").append(100 * loadStep / (loadTotal - 1)).toString(),
						numberImage,
						55 + (loadingBarImage.getWidth()
								- font.stringWidth(new StringBuffer().append("")
										.append(100 * loadStep / (loadTotal - 1)).toString())) / 2,
						screenHeight - 50 + (loadingBarImage.getHeight() / 2 - 10) / 2, 7);
				drawDigitString("%", numberImage,
						55 + loadingBarImage.getWidth() / 2
								+ font.stringWidth(new StringBuffer().append("")
										.append(100 * loadStep / (loadTotal - 1)).toString()) + 4,
						screenHeight - 50 + (loadingBarImage.getHeight() / 2 - 10) / 2, 7);
				graphics.setClip(75, screenHeight - 80, 100, 30);
				graphics.setColor(65280);
				graphics.drawString("\u6578\u64da\u8b80\u53d6\u4e2d...", 75, screenHeight - 70, Graphics.TOP | Graphics.LEFT);
				break;
			case 35:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				if (dialogType == 3) {
					for (int line = 0; line < reviveTexts.length; line++) {
						graphics.drawString(reviveTexts[line], (screenWidth - font.stringWidth(reviveTexts[line])) / 2,
								40 + fontHeight * line, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					for (int line = 0; line < creditsText.length; line++) {
						graphics.drawString(creditsText[line], (screenWidth - font.stringWidth(creditsText[line])) / 2,
								40 + fontHeight * line, Graphics.TOP | Graphics.LEFT);
					}
				}
				// Soft-key labels go in the bottom-left and bottom-right corners.
				graphics.drawString(confirmOptions[0], 4, screenHeight - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(confirmOptions[1], screenWidth - font.stringWidth(confirmOptions[1]) - 4,
						screenHeight - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
				break;
			case 36:
				drawShopButtons();
				break;
			case 37:
				drawShopList(g, itemNames);
				break;
			case 38:
				drawShopList(g, equipmentNames);
				break;
			case 39:
				drawShopList(g, magicNames);
				break;
			default:
				break;
		}
		if (healActive) {
			// The clip is reset because earlier branches leave narrow clips that would cut off the
			// black bars.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, letterboxHeight);
			graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
		}
		// The guide overlays normal play only when the stored "gs" value is at least 4.
		if (screenState == 6 && lookupVariable("gs") >= 4) {
			drawSkillPanel();
		}
		if (isTransitioning) {
			updateTransition();
		}
		if (isFlipped && (pendingState == 1 || hitEffectKind == 1)) {
			drawHitEffect();
		}
		// Marks that a complete frame has been drawn; the Graphics reference is dropped because it
		// is only valid during this call.
		frameReady = 1;
		graphics = null;
	}
/*
 * Draws the game's overlay UI on a J2ME Canvas and turns direction presses into map movement. The
 * overlay covers a top message bar that slides down, scrolls its text and slides back up, the HP,
 * mana and energy gauges, a minimap dot, a sliding skill selector, the main menu, and short red
 * warnings timed by frame counters. Every draw method paints through the shared static graphics,
 * sized by screenWidth and screenHeight, so graphics must be set before any of them runs. Each one keeps its animation
 * state in fields and advances it once per call, so it expects one call per frame. moveToTile
 * either scrolls the view or launches a script, depending on the tile under the player's collision
 * box.
 */

	
	// 主選單
	public static String[] mainMenuItems = {"返回遊戲", "聲音：", "保存遊戲", "隨身商店", "退出遊戲" };
    public static byte screenId;
    public static int w;
    public static int h;
    public static int attack_anim_counter = 400;
    /**
     * Number of tile columns in the map. moveToTile uses it as the row stride of tile numbers, and
     * drawMinimap multiplies it by tileWidth to get the map's pixel width.
     */
    public int mapColumns;
    public String messageText;
    public int messageWidth;//消息的宽度,详情请参看drawMessage()
    /**
     * Set by showMessage to the pixel width of the 消息： label. drawMessage uses it as the left edge
     * of the clip in which the message text scrolls.
     */
    public int labelWidth; //显示消息的第一个字符的位置
    
    public boolean messageVisible;
	public int messageBarY;
	public int slideSpeed = 5;   
	public int slideDirection = 1;
	public boolean isMoving;

	/**
	 * In drawMessage, messageX is the x position of the scrolling text and scrollPasses counts
	 * finished scroll passes. messageScrolling is nonzero while the bar is fully open and scrolling.
	 */
	public int messageX;
	public int scrollPasses = 0;
	public int messageScrolling;
  
    public int selectedIndex = 0; //选中的技能序号
    public int skillBarX = 0; //技能条的X坐标
    public int skillBarTimer = 0;  //技能条停留计时
    public static int skillBarState = 2;  //技能条状态，0滑入，1停留，2滑出
    public int skillBarWidth;
    public int compoundskill = 0;
    public boolean noticeShown;
    public int noticeTimer;
    public boolean menuWarningShown;
    public int menuWarningTimer;
    public boolean strengthWarningShown;
    public int strengthWarningTimer;
    public boolean dragonWarningShown;
    public int dragonWarningTimer;
    public byte noticeIndex = 0;
    public int currentUnit;

    // 释放已关闭的面板及其使用的图片
    public void releaseUnusedImages() {
        // Only screens 6 and 15 release anything. Each panel whose finished flag is set is dropped
        // together with the images it used, so the garbage collector can reclaim them.
        // numberImage, slotImage, boxIndexImage, panelImage, panelImages and boxFrames are
        // nulled by more than one branch.
        switch (screenState) {
            case 6: 
                if (rolePanel != null && rolePanel.finished) {
                    rolePanel = null;
                    panelImages = null;
                    roleMenuImages = null;
                    daoImage = null;
                }

                if (battlePanel != null && battlePanel.finished) {
                    battlePanel = null;
                    // Closing the battle panel also resets the static phase to 0.
                    phase = 0;
                    panelImage = null;
                    coinImage = null;
                    numberImage = null;
                    panelImages = null;
                    slotImage = null;
                    boxIndexImage = null;
                }
            break;
            case 15: 
                if (roleInfoPanel != null && roleInfoPanel.finished) {
                    roleInfoPanel = null;
                    portraitImage = null;
                    roleStatusImage = null;
                    numberImage = null;
                }

                if (battleWindow != null && battleWindow.finished) {
                    equipScreenImage = null;
                    battleWindow = null;
                    equipImage = null;
                    slotImage = null;
                    boxIndexImage = null;
                    boxFrames = null;
                }

                if (armPanel != null && armPanel.finished) {
                    armPanel = null;
                    panelImage = null;
                    slotImage = null;
                    boxFrames = null;
                }

                if (menuPanel != null && menuPanel.finished) {
                    menuPanel = null;
                }

                if (bagPanel != null && bagPanel.finished) {
                    bagPanel = null;
                }
            break;
            default: 
            	break;
            }
        }

    // 在顶部消息栏显示一条滚动消息
    public void showMessage(String s) {
    	// 初始化控制各动画动作的变量
    	messageBarY = -(fontHeight + 6);
    	slideSpeed = 5;
		messageScrolling = 0;
		this.messageText = s;
		messageWidth = baseFont.stringWidth(this.messageText);

		labelWidth = baseFont.stringWidth("消息：");       
		slideDirection = 1;
		messageVisible = true;
		
    }

		
    public void drawMessage() {
    	if(messageVisible)
    	{
            drawFrame(GameCanvas.backgroundImages, 0, 0, screenWidth, fontHeight + 6);
    		// Once the slide-in reaches or passes 0, the offset is clamped there and scrolling
    		// starts with the text entering at the right edge. The offset moves in steps of 5, so
    		// it can overshoot. With fontHeight 16 it goes -22, -17, -12, -7, -2, 3, is drawn once
    		// at 3, and is clamped on the next call.
    		if (slideDirection > 0 && messageScrolling == 0 && messageBarY >= 0) {
    			messageBarY = 0;
    			this.isMoving = true;
    			messageX = screenWidth;
    			scrollPasses = 0;
    			messageScrolling = 1;
    		}
    		//消息栏滑入或收起
    		if ((slideDirection > 0 && messageBarY < 0) || (slideDirection < 0 && messageBarY > -(fontHeight + 6))) {
    			messageBarY += slideDirection * slideSpeed;
    		}
    		
    		graphics.setClip(0, 0, screenWidth, fontHeight + 6);
    		graphics.setColor(0xFFFF00);        	
    		graphics.drawString("消息：", 4, messageBarY + 3, Graphics.TOP
    				| Graphics.LEFT);  
    		
    		//消息栏展开后横向滚动消息
    		 if (messageScrolling >= 1) {
    			messageX -= 3; //移动步长
    		 	graphics.setClip(labelWidth, 3, screenWidth - labelWidth - 4, fontHeight + 6);
    		 	graphics.setColor(0xFFFFFF);
    			graphics.drawString(messageText, messageX, messageBarY + 3,
    					Graphics.TOP | Graphics.LEFT);
        		
    			// A pass ends once the text has moved past the left edge by its own width plus one
    			// clip width. Example: w 240, label 40 and message 100 give a threshold of -100 -
    			// 196 = -296. Starting at 240 and moving 3 per call, the text needs 179 calls.
    			// After the first pass the bar starts closing.
    			if (messageX < -messageWidth - (screenWidth - labelWidth - 4)) {
    				scrollPasses++; //已滚动完的次数
    				messageX = screenWidth; //从屏幕右侧重新开始
    				if (scrollPasses >= 1) {
    					messageScrolling = 0; //重置
    					slideDirection = -1;//消息收起
    				}
    			}
    		}
    		 
    		//消息栏完全收起后隐藏
    		if ((slideDirection < 0 && messageBarY <= -(fontHeight + 6))) {
    			hideMessage();
    		}
    		
    		
    	}
		
	}
    
    
    
    /**
     * Clears messageVisible so drawMessage stops drawing the bar, then requests garbage collection.
     */
    public void hideMessage() {
    	
    	messageVisible = false;
		System.gc(); // 垃圾回收
	}
    

    
    
    /**
     * Draws the bottom status bar. It has an HP gauge in the middle, the two halves of
     * hpBarImages[0] as end caps, and two vertical gauges cut from hpBarImages[1], with mana on
     * the left and energy on the right.
     */
    public void drawPlayerBars()
    {
        int ox = 0, oy;
        int gaugeX, gaugeY;	
        int rightCapX;
        rightCapX = screenWidth - hpBarImages[0].getWidth()/2; 
        oy = screenHeight - hpBarImages[0].getHeight(); 
        
        	graphics.setClip(0, oy, screenWidth, hpBarImages[0].getHeight());

    			//绘制HP条
            	graphics.setColor(0x382010);
        		graphics.fillRect(ox + 41, oy + 13, 158, 14);
        		
            	// The HP fill is 79 two-pixel strips that fade from yellow toward red across 158
            	// pixels. The clip width 158 * hp / maxHp reveals only the filled share, so 50 of
            	// 200 HP shows 39 pixels. maxHp must not be zero.
            	graphics.setClip(ox + 41, oy + 13, 158 * player.hp / player.maxHp, 15);
            	for (int i = 0; i < 79; i++) {
            		graphics.setColor(0xff, 0xff * (86 - i) / 86, 0);
            		graphics.fillRect(ox + 41 + i * 2, oy + 13, 2, 15);
            	}
            	
        		graphics.setClip(0, 0, screenWidth, screenHeight);
        		
        		//绘制HP条边框
            	graphics.setColor(0xd89038);
        		graphics.drawRect(ox + 39, oy + 11, 162, 18);
            	graphics.setColor(0xf8e060);
        		graphics.drawRect(ox+40, oy+12, 160, 16);
            	graphics.setColor(0x702000);
        		graphics.drawRect(ox+41, oy+13, 158, 14);
        		
        		//绘制状态栏左右两端的框图
            	graphics.setClip(ox, oy, hpBarImages[0].getWidth()/2, hpBarImages[0].getHeight());
            	graphics.drawImage(hpBarImages[0], ox, oy, Graphics.TOP | Graphics.LEFT);
            	graphics.setClip(rightCapX, oy, hpBarImages[0].getWidth()/2, hpBarImages[0].getHeight());
            	graphics.drawImage(hpBarImages[0], rightCapX - hpBarImages[0].getWidth()/2, oy, Graphics.TOP | Graphics.LEFT);	
    	
    		//绘制左右两侧的竖条
    		int gaugeWidth = hpBarImages[1].getWidth()/2;
    		int gaugeHeight = hpBarImages[1].getHeight();	
    		gaugeX = ox + 4;
    		gaugeY = oy + 11;
    		// The clip keeps only the bottom share of the image, so the gauge fills upward. With
    		// zh 40 and mana 25 of 100, the clip is 10 pixels tall and starts 30 pixels below the
    		// gauge top. The energy gauge below works the same way.
    		graphics.setClip(ox + 4, oy + 11 + (gaugeHeight - player.mp * gaugeHeight / player.maxMp), gaugeWidth, player.mp * gaugeHeight / player.maxMp);
    		graphics.drawImage(hpBarImages[1], gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
    		gaugeX = ox + 220;
    		gaugeY = oy + 11;
    		graphics.setClip(gaugeX, oy + 11 + (gaugeHeight - player.energy * gaugeHeight / player.maxEnergy), gaugeWidth, player.energy * gaugeHeight / player.maxEnergy);
    		graphics.drawImage(hpBarImages[1], gaugeX - gaugeWidth, gaugeY, Graphics.TOP | Graphics.LEFT);
    }
    
    
    public void drawMinimap() {
    	graphics.setClip(screenWidth - minimapImage.getWidth(), 4, minimapImage.getWidth(), minimapImage.getHeight());
    	graphics.drawImage(minimapImage, screenWidth - minimapImage.getWidth(), 4, Graphics.TOP | Graphics.LEFT);
    	graphics.setColor(0x00ff00);
    	// 按比例把玩家在地图上的位置换算到小地图上
    	int dotX = 20 * player.x / (mapColumns * tileWidth); //x1投影的x位置
    	int dotY = 20 * player.y / (mapRows * tileHeight); 
    	
    	// 光点闪烁
    	if (((animFrame / 2) % 2) == 0) {
    		graphics.fillRect(screenWidth - minimapImage.getWidth() + 7 + dotX, 10 + dotY, 1, 1);
    	}
    }
    
    public void drawNotice() {
		// noticeIndex selects the message and must be 0 or 1. noticeTimer counts the frames drawn, and
		// the flag clears once the count passes 20. The three warnings below work the same way
		// with their own flag and counter, and the strength warning clears after 10.
		if (noticeShown) {
			noticeTimer++;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xff0000);
			graphics.drawString(magicErrors[noticeIndex], (screenWidth - baseFont.stringWidth(magicErrors[noticeIndex])) / 2,
					(screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
			
			if (noticeTimer > 20) {
                noticeShown = false;
			}
		}
	}
  
    public void drawStrengthWarning() {
		if (strengthWarningShown) {
			strengthWarningTimer++;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xff0000);
			graphics.drawString("體力值不夠！", (screenWidth - baseFont.stringWidth("體力值不夠！")) / 2,
					(screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
			
			if (strengthWarningTimer > 10) {
                strengthWarningShown = false;
			}
		}
    }
    
    public void drawDragonWarning() {
  		if (dragonWarningShown) {
  			dragonWarningTimer++;
  			graphics.setClip(0, 0, screenWidth, screenHeight);
  			graphics.setColor(0xff0000);
  			graphics.drawString(dragonHints[0], (screenWidth - baseFont.stringWidth(dragonHints[0])) / 2,
  					(screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
  			graphics.drawString(dragonHints[1], (screenWidth - baseFont.stringWidth(dragonHints[1])) / 2,
  					(screenHeight - fontHeight) / 2 + fontHeight, Graphics.TOP | Graphics.LEFT);
  			
  			if (dragonWarningTimer > 20) {
  				dragonWarningShown = false;
  			}
  		}
  	}
  
    public void drawMenuWarning() {
  		if (menuWarningShown) {
  			menuWarningTimer++;
  			graphics.setClip(0, 0, screenWidth, screenHeight);
  			graphics.setColor(0xff0000);
  			graphics.drawString("不能使用功能表選項！",
  					(screenWidth - baseFont.stringWidth("不能使用功能表選項！")) / 2,
  					(screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
  			
  			if (menuWarningTimer > 20) {
  				menuWarningShown = false;
  			}
  		}
  	}

	// 移動技能表的選項
	public void drawSkillPanel()
	{
		// The icon column is fixed at x 0, y 40 and holds eight 16-pixel slots. selectedSlotY is the
		// top of the selected slot, counted from the bottom: index 0 gives 40 + 7 * 16 + 1 = 153,
		// and index 7 gives 41. The name label slides out from behind the column, whose right edge
		// is columnRight.
		int columnX = 0; //默认绘制位置
		int columnY = 40;
		int slotWidth = 16;
		int slotHeight = 16;
		int columnRight = columnX + slotWidth;
		int selectedSlotY = columnY + (7 - selectedIndex) * slotHeight + 1;
		// Slide-in moves 8 pixels per call until it passes columnRight, then clamps there. The pause
		// counts skillBarTimer past 20 and then starts the slide-out. Slide-out stops with the label 5
		// pixels clear of the column edge. skillBarTimer is not reset in this method.
		switch (skillBarState) {
		case 0: //滑入
			skillBarX += 8;
			if (skillBarX > columnRight) {
				skillBarX = columnRight;
				skillBarState = 1;
			}
			break;
		case 1: //停留
			skillBarTimer++;
			if (skillBarTimer > 20) {
				skillBarState = 2;
			}
			break;
		case 2: //滑出
			skillBarX -= 8;
			if (skillBarX < columnRight - skillBarWidth - 5 ) {
				skillBarX = columnRight - skillBarWidth - 5;
			}
			
			break;
		default:
			break;
		}    	 
		 
		graphics.setClip(0,0, screenWidth , screenHeight);   
		//绘制技能名称和等级
	    graphics.setColor(0xffff00);
	    graphics.fillRoundRect(skillBarX, selectedSlotY, skillBarWidth, fontHeight, 2, 4);
      
		graphics.setColor(0x000000);
		graphics.drawString(new StringBuffer().append(skillTable[selectedIndex][0]).append(skillLevels[selectedIndex]).append("級").toString(), skillBarX + 5, selectedSlotY, Graphics.TOP
				| Graphics.LEFT);
		
		graphics.setColor(0xc39e6a);
		graphics.fillRect(columnX, columnY,slotWidth + 3, slotHeight * 8 + 3);
		graphics.setColor(0x52482f);
		graphics.fillRect(columnX + 1, columnY + 1, slotWidth + 1, slotHeight * 8 + 1);
		
		graphics.drawImage(skillImages[0], columnX + 1, columnY + 1, Graphics.TOP | Graphics.LEFT);
		//绘制0-7的图标
		for (int i = 7; i >= 0; i--) {
			// Only the first 8 - unlockedSkillCount rows get the skillImages[1] icon. With
			// unlockedSkillCount 3, rows 0 to 4 are drawn.
			if (i < (8 - unlockedSkillCount)) {//该图标可见
				graphics.drawImage(skillImages[1], columnX + 1, columnY + i * slotHeight + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		drawGlow(columnX + 1, selectedSlotY, slotWidth, slotHeight);
	}
	

    public void drawStatusBars()
    {
    	// Only forms 0 to 3 have this HUD: forms 0 and 1 use iconImages[0], and forms 2 and 3 use
    	// iconImages[1]. The gauges are clipped to player.exp / player.expNeeded and countdown /
    	// 400. So 30 of 60 exp shows half a bar, and the initial counter of 400 shows a full
    	// second bar.
    	if (3 >= player.form) {
    		int gaugeX = iconImages[0].getWidth();
    		int iconY = 8;

    		graphics.drawImage(iconImages[player.form <= 1 ? 0 : 1], 0, iconY, Graphics.TOP | Graphics.LEFT);

    		//绘制两条计量条的底图
    		graphics.drawImage(iconImages[2], gaugeX, iconY + iconImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
    		graphics.drawImage(iconImages[2], gaugeX - 4, iconY + iconImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
    		
    		graphics.setClip(gaugeX, iconY + iconImages[0].getHeight() - 10, iconImages[2].getWidth() * player.exp / player.expNeeded, iconImages[2].getHeight());
    		graphics.drawImage(iconImages[3], gaugeX, iconY + iconImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
    		graphics.setClip(gaugeX - 4, iconY + iconImages[0].getHeight() - 4, iconImages[4].getWidth() * countdown / 400, iconImages[4].getHeight());
    		graphics.drawImage(iconImages[4], gaugeX - 4, iconY + iconImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
    	}

    }
    
  
    /**
     * 主選單
     * @param x 選單左上角X坐標
     * @param y 選單左上角Y坐標
     */
    public void drawMenuPanel(int x, int y) {
		//绘制选单底框
		drawFrame(listImages, x, y, dialogWidth, dialogHeight);
		graphics.setClip(x, y, dialogWidth, dialogHeight);
		String option = "";
		for (int i = 0; i < pauseMenuItems.length; i++) {
    		graphics.setColor(0xffff00);
			option = pauseMenuItems[i];
			// Row 1 gets the on/off label appended, indexed by soundFlag, so soundFlag must
			// be 0 or 1 here. When deviceType is 3, the bare label is shown.
			if (deviceType != 3 && i == 1) {
				option = new StringBuffer().append(pauseMenuItems[i]).append(toggleLabels[soundFlag]).toString();
			}
			
			// The row at menuCursor is drawn with drawOutlinedText in red and yellow instead of
			// plain yellow.
			if (i == menuCursor) {
				drawOutlinedText(option, x + 9, y + 10 + i * fontHeight, 0xff0000, 0xffff00);
			} else {
				graphics.drawString(option, x + 9, y + 10 + i * fontHeight, Graphics.TOP | Graphics.LEFT);

			}
		}
	}
	
	/**
	 * triggerTiles holds trigger tile numbers, and triggerScripts holds the script names at the same
	 * indexes. Returns the first index whose tile matches and whose name is set, or -1. triggerScripts
	 * must be at least as long as triggerTiles.
	 */
	public int findScriptIndex(int tile) {
		for (int i = 0; i < triggerTiles.length; i++) {
			if (tile == triggerTiles[i] && triggerScripts[i] != null) {
				return i;
			}
		}
		return -1;
	}
	
	public void moveToTile(int dir) {
		// While the player is in state 1, a press neither moves the player nor fires a trigger.
		if (player.state == 1)
		{
			return;
		}
		player.setDirection(dir);
		loopIndex = -1;
		// 玩家碰撞框中心所在的格子编号
		int tile = (player.y + player.boxY + player.boxHeight / 2) / tileHeight * mapColumns + (player.x + player.boxX + player.boxWidth / 2)
				/ tileWidth;
		// Tiles are numbered row * mapColumns + column. Example: a box center at (100, 50) with
		// 16-pixel tiles and 40 columns gives row 3, column 6, tile 126.
		int index = findScriptIndex(tile);
		
		// A script runs only in mode 5, on a trigger tile that differs from lastTileIndex;
		// otherwise the player walks. tile is taken before moving, and lastTileIndex is updated
		// only on the walking branch. So a trigger fires on the next press after stepping onto its
		// tile, and again on each later press while the player stays there.
		if (index == -1 || lastTileIndex == tile || currentMode != 5) {
			lastTileIndex = tile;
			// 保存当前方向
			byte savedFacing = player.facing;
			
			// 処理人物连动逻辑
			for (int i = 0; i < player.path.length && screenState == 6; i++) {
				// Each entry of player.path is tried separately, so one blocked component does
				// not stop the others from scrolling, until a pay gate takes the screen out of play.
				// The facing saved before the loop is restored afterwards.
				player.setStep(player.path[i]);
				
				if (canMove(player)) {
					scrollView(player.path[i]);
				}
			}
			
			player.setDirection(savedFacing);
		} else {
			String spriteId = triggerScripts[index];
				// 获取脚本名称
				scriptName = chatText;
				chatText = new StringBuffer().append("/").append(spriteId).toString();
				
				// compareTo returning 0 means the strings are equal. These three map and script
				// pairs skip loadScript. Instead they start a scripted move of currentUnit 0 in
				// direction u_l or u_r and push state 1.
				if (currentMapFile.compareTo("/1.pak") == 0 && chatText.compareTo("/next.s") == 0) {
					movingUnitId = 0;
					startMove(parseDirection("u_l"), 1);
					pushState(1);
				}
				else if (currentMapFile.compareTo("/3.pak") == 0 && chatText.compareTo("/next.s") == 0) {
					movingUnitId = 0;
					startMove(parseDirection("u_l"), 1);
					pushState(1);
				}
				else if (currentMapFile.compareTo("/5.pak") == 0 && chatText.compareTo("/51.s") == 0) {
					movingUnitId = 0;
					startMove(parseDirection("u_r"), 1);
					pushState(1);
				}
				else {
					// Any other trigger loads the script at the path "/" + name for hero.
					loadScript(currentScene, chatText);
				}
		}
	}
	
/*
 * Draws the game's menu overlays on a MIDP Canvas: a character status panel, a seven-slot
 * equipment layout with a slider, a 3x3 item grid with a scroll bar, an eight-node skill tree, a
 * block of text lines, and a two-grid shop with the gold total. drawScreen picks one layout from
 * screenState and draws it through the shared static graphics, using images and byte tables that
 * must be loaded before the first call. Icons are cut from sprite sheets by clipping to a 24x24
 * window and shifting the sheet so that icon number n (n >= 1) lands in it, while 0 leaves a cell
 * empty. Cursor positions come from static fields, and animFrame and glowPhase animate the cursor
 * and the glow between frames.
 */


	/**
	 * Icon numbers for the first four equipment slots, where 0 is empty and n picks cell n-1 of
	 * equipImage.
	 */
	public static byte[] costTableA;
	/**
	 * Read for equipment slots 4-6 and for all six left shop cells in phase 26, so it needs at
	 * least six entries.
	 */
	public static byte[] costTableB;
	/**
	 * Read for nine cells by the 3x3 grid and for six left shop cells in phase 25.
	 */
	public static byte[] armorTable;
	/**
	 * Icon numbers for the six cells of the right shop grid.
	 */
	public static byte[] accessoryTable;

	/**
	 * Skill node index 0-7, used for skillNodeXs/skillNodeYs, skillLevels and the skillTable row.
	 */
	public int selectedSkill;
	/**
	 * In the skill screen this holds the pixel width of the label bubble, computed on each draw.
	 */
	public int enemyCount;

	/**
	 * Indexed by player.form / 2, so forms 0-5 map to the three names.
	 */
	public static final String characterNames[] = {"帕索", "西塔", "醫士羅傑"};
	/**
	 * An equipCursor past the last entry is clamped to the final name when drawn.
	 */
	public static final String equipSlotNames[] = {"頸鏈", "武器", "胸甲", "手指", "裝備"};

	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static Graphics g;
	public static int VIEW_WIDTH;
	public static int VIEW_HEIGHT;
	/**
	 * Index 0 is a vertical strip of 16-pixel skill icons and index 1 is the lock overlay.
	 */
	public static Image [] fightNumber;
	public static Image panelImage;
	/**
	 * Index 0 and 1 are end caps of a bar and index 2 is the slider drawn inside it.
	 */
	public static Image[] boxFrames;
	/**
	 * Absolute item index in the 3x3 grid; itemScroll is the first visible row, so the highlighted
	 * cell is itemCursor - itemScroll * 3.
	 */
	public static int itemCursor;

	/**
	 * The slider moves 2 pixels per step of bagCursor, and slots 4-6 highlight cell bagCursor -
	 * bagScroll.
	 */
	public static int equipPos;

	public static int itemTabIndex;
	public static int skillCS;

	/**
	 * Eight skill nodes: 0-2 form a column at x 50 and 3-7 a column at x 100, with y decreasing
	 * upward.
	 */
	public int[] skillNodeXs={50,50,50,100,100,100,100,100};
	public int[] skillNodeYs={145,122,99,145,122,99,76,53};
	/**
	 * Nodes with index at or above this get the lock overlay.
	 */
	public int maxUnlockedSkill=0;
	// phase of the animated highlight frame
	public int glowPhase;

	public void drawScreen(int x, int y, int width, int height) {
		int j5;
		int k4;
		int l4;
		int i5;
		
		int j4;
		j5 = 0;
		j4 = 0;
		switch (screenState) {
		// Status panel, with the portrait centred on screen and the text block anchored 10 pixels
		// left of and below the centred roleStatusImage.
		case 16:
			k4 = (screenWidth - portraitImage.getWidth()) / 2;
			l4 = (screenHeight - portraitImage.getHeight()) / 2;
			// One glyph of the digit strip is one eleventh of its width; j5 is one fifth of the
			// panel height and sets the row step.
			i5 = numberImage.getWidth() / 11;
			j5 = roleStatusImage.getHeight() / 5;
		
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(portraitImage, x + k4, y + l4, Graphics.LEFT | Graphics.TOP);
		
			k4 = (screenWidth - roleStatusImage.getWidth()) / 2;
			l4 = (screenHeight - roleStatusImage.getHeight()) / 2;
			j4 = x + k4 - 10;
			k4 = y + l4 + 10;
		
			graphics.drawImage(roleStatusImage, j4, k4, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(16776960);
		
			graphics.drawString(characterNames[player.form / 2], j4 + 35, k4, Graphics.LEFT | Graphics.TOP);
			graphics.drawString(player.level + " 級",
					j4 + roleStatusImage.getWidth(), k4, Graphics.LEFT | Graphics.TOP);
		
			// The k4 += inside each call moves down one row before drawing, so HP, MP, EXP and
			// attack stack. Defense then reuses the attack row at the panel's right edge.
			drawDigitString(player.hp + "/" + player.maxHp, numberImage, j4 + 35, k4 +=j5 + 3, i5);
		
			drawDigitString(player.mp + "/" + player.maxMp, numberImage, j4 + 35, k4 += j5 + 3, i5);
		
			drawDigitString(player.exp + "/" + player.expNeeded, numberImage, j4 + 35, k4 += j5 + 3, i5);
		
			drawDigitString(player.attack + "", numberImage, j4 + 35, k4 += j5 + 3, i5);
		
			drawDigitString(player.defense + "", numberImage, j4 + roleStatusImage.getWidth(), k4, i5);
			break;
		case 17:
		case 18:
		case 30:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The bar is 70 pixels plus the slider width, so the slider at bagCursor * 2 stays
			// inside for bagCursor 0-35.
			k4 = 70 + boxFrames[2].getWidth();
			l4 = boxFrames[2].getHeight();
			i5 = (screenWidth - k4) / 2;
			// The bar sits below equipSlotY[4], the slot row at 145, plus one cell height.
			j5 = y + equipSlotY[equipSlotY.length - 3] + slotImage.getHeight();
			graphics.setColor(12 << 16);
			// A filled bar with a second fill inset one pixel top and bottom leaves a border line
			// in the first colour.
			graphics.fillRect(i5, j5 + 5, k4, l4);
			graphics.setColor(0);
			graphics.fillRect(i5, (j5 + 5) + 1, k4, l4 - 2);
			graphics.drawImage(boxFrames[0], i5 - boxFrames[0].getWidth(), j5 + 5 - 2, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(boxFrames[1], i5 + k4, j5 + 5 - 2, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(boxFrames[2], i5 + bagCursor * 2, j5 + 5, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(equipScreenImage, x + (screenWidth - equipScreenImage.getWidth()) / 2, y + 20, Graphics.LEFT | Graphics.TOP);
			// Columns in the 24-pixel equipImage sheet. With 8 columns, icon 10 is at column 1,
			// row 1, so the sheet is shifted 24 left and 24 up.
			i5 = equipImage.getWidth() / 24;
			j4 = 0;
			k4 = 0;

			for (l4 = 0; l4 < equipSlotX.length; l4++) {
				int cellX=x+equipSlotX[l4], cellY=y+equipSlotY[l4];
				int iconId = 0;
				if (l4 >= 4)
					j4 = 1;
				graphics.setClip(cellX, cellY, slotImage.getWidth(), slotImage.getWidth());
				graphics.drawImage(slotImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
				if ((l4 < 4 && equipped[l4] >= 1) ||
						(l4 >= 4 && equipPage[l4 - 4] >= 1)
						) {
					iconId = l4 >= 4 ? equipPage[l4 - 4]:equipped[l4];
					int insetX = (slotImage.getWidth() - 24) / 2;
					int insetY = (slotImage.getHeight() - 24) / 2;
					graphics.setClip(cellX + insetX, cellY + insetY, 24, 24);
					graphics.drawImage(equipImage, cellX + insetX - 24 * ((iconId - 1) % i5),
							cellY + insetY - 24 * ((iconId - 1) / i5), Graphics.LEFT | Graphics.TOP);
				}
			}

			// Cursors are drawn in a second pass so they overlap cells already painted instead of
			// being covered by later ones.
			for (l4 = 0; l4 < equipSlotX.length; l4++) {
				i5 = x + equipSlotX[l4];
				j5 = y + equipSlotY[l4];
				j4 = 0;
				if (l4 >= 4)
					j4 = 1;
				if (screenState == 17) {
					// The cursor is offset half a cell, plus a pixel that toggles every two
					// animFrame ticks to make it wobble.
					graphics.setClip(i5 + slotImage.getWidth() / 2 + (animFrame / 2) % 2,
							j5 + slotImage.getHeight() / 2 + (animFrame / 2) % 2, slotImage.getWidth(),
							slotImage.getHeight());
					if (equipCursor < 4 && l4 == equipCursor) {
						graphics.drawImage(boxIndexImage, i5 + slotImage.getWidth() / 2 + (animFrame / 2) % 2,
								j5 + slotImage.getHeight() / 2 + (animFrame / 2) % 2,
								Graphics.LEFT | Graphics.TOP);
					} else if (equipCursor >= 4 && l4 == 4 + (bagCursor - bagScroll)) {
						graphics.drawImage(boxIndexImage, i5 + slotImage.getWidth() / 2 + (animFrame / 2) % 2,
								j5 + slotImage.getHeight() / 2 + (animFrame / 2) % 2,
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			graphics.setClip(x + textOffsetX, y + textOffsetY, 50, 30);
			drawOutlinedText(equipSlotNames[equipCursor
					> equipSlotNames.length - 1
					? equipSlotNames.length - 1
					: equipCursor], x + textOffsetX, y + textOffsetY, 16711680, 16777215);
			break;
		case 20:
		case 21:
			// Columns in the 24-pixel panelImage sheet, used to find each icon's cell.
			i5 = panelImage.getWidth() / 24;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int i3 = 3;
			l4 = (screenWidth - slotImage.getWidth() * i3) / 2;
			// scroll bar beside the 3x3 grid
			int listHeight = 55 + boxFrames[2].getHeight();
			j5 = boxFrames[2].getWidth();
			k4 = x + l4 + slotImage.getWidth() * 3 + 5;
			// Centres the scroll bar vertically against the three grid rows that start at y + 60.
			j4 = y + 60 + (slotImage.getHeight() * i3 - listHeight) / 2;
			graphics.setColor(12 << 16);
			graphics.fillRect(k4, j4, j5, listHeight);
			graphics.setColor(0);
			graphics.fillRect(k4 + 1, j4, j5 - 2, listHeight);
			graphics.drawImage(boxFrames[0], k4 - 2, j4 - boxFrames[0].getHeight(), Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(boxFrames[1], k4 - 2, j4 + listHeight, Graphics.LEFT | Graphics.TOP);
			// The slider moves 5 pixels per grid row. For example, itemCursor 7 is row 2, an
			// offset of 10.
			graphics.drawImage(boxFrames[2], k4, j4 + itemCursor / 3 * 5, Graphics.LEFT | Graphics.TOP);

			for (k4 = 0; k4 < 9; k4++) {
				int cellX = x + l4 + slotImage.getWidth() * (k4 % i3);
				int cellY = y + 60 + slotImage.getHeight() * (k4 / i3);
				graphics.setClip(cellX, cellY, slotImage.getWidth(), slotImage.getHeight());
				graphics.drawImage(slotImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
				// The grid always shows itemPage[0..8]; only the cursor cell depends on itemScroll.
				if (itemPage[k4] >= 1) {
					int insetX = (slotImage.getWidth() - 24) / 2;
					int insetY = (slotImage.getHeight() - 24) / 2;
					graphics.setClip(cellX + insetX, cellY + insetY, 24, 24);
					graphics.drawImage(panelImage, cellX + insetX - 24 * ((itemPage[k4] - 1) % i5),
							cellY + insetY - 24 * ((itemPage[k4] - 1) / i5), Graphics.LEFT | Graphics.TOP);
				}
			}

			for (k4 = 0; k4 < 9; k4++) {
				i5 = x + l4 + slotImage.getWidth() * (k4 % i3);
				j5 = y + 60 + slotImage.getHeight() * (k4 / i3);
				// For example, itemCursor 10 with itemScroll 2 highlights cell 4, the centre.
				if (screenState == 20 &&
						itemCursor - itemScroll * 3 == k4)
				{  
					graphics.setClip(i5 + slotImage.getWidth() / 2 + (animFrame / 2) % 2,
							j5 + slotImage.getHeight() / 2 + (animFrame / 2) % 2, slotImage.getWidth(),
							slotImage.getHeight());
					graphics.drawImage(boxIndexImage, i5 + slotImage.getWidth() / 2 + (animFrame / 2) % 2,
							j5 + slotImage.getHeight() / 2 + (animFrame / 2) % 2,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
		case 23:
			// Skill nodes are 16x16 pixels.
			i3 = 16;
			i5 = 16;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16776960);
			graphics.drawString("剩餘技能點：" + skillPoints, x
					+ (screenWidth - boldFont.stringWidth("剩餘技能點：" + skillPoints)) / 2,
					y + skillNodeYs[0] + 25,
					Graphics.LEFT | Graphics.TOP);
			graphics.setColor(16777215);
			// Connector lines join nodes 0-2 vertically, nodes 3-7 vertically, and nodes 2 and 5
			// horizontally at y 99.
			graphics.drawLine(x + skillNodeXs[0] + i3 / 2, y + skillNodeYs[0],
					x + skillNodeXs[2] + i3 / 2, y + skillNodeYs[2]);
			graphics.drawLine(x + skillNodeXs[3] + i3 / 2, y + skillNodeYs[3],
					x + skillNodeXs[7] + i3 / 2, y + skillNodeYs[7]);
			graphics.drawLine(x + skillNodeXs[2], y + skillNodeYs[2] + i5 / 2,
					x + skillNodeXs[5], y + skillNodeYs[5] + i5 / 2);

			for (int k2 = 0; k2 < skillNodeXs.length; k2++) {
				graphics.setColor(12820074);
				graphics.drawRect(x + skillNodeXs[k2] - 2, y + skillNodeYs[k2] - 2, i3 + 2, i5 + 2);
				graphics.setColor(5392431);
				graphics.fillRect(x + skillNodeXs[k2] - 1, y + skillNodeYs[k2] - 1, i3 + 1, i5 + 1);
			}

			for (int l2 = 0; l2 < skillNodeXs.length; l2++) {
				graphics.setClip(x + skillNodeXs[l2], y + skillNodeYs[l2], i3, i5);
				// Node l2 shows band (7 - l2) of the icon strip. For node 0 the strip is shifted
				// up 7 * 16 = 112 pixels.
				graphics.drawImage(skillImages[0], x + skillNodeXs[l2], y + skillNodeYs[l2] - i5 * ((skillNodeXs.length - 1) - l2), Graphics.LEFT | Graphics.TOP);
				// skills not yet unlocked get the lock overlay
				if (l2 >= unlockedSkillCount)
					graphics.drawImage(skillImages[1], x + skillNodeXs[l2], y + skillNodeYs[l2], Graphics.LEFT | Graphics.TOP);
			}

			drawGlow(x + skillNodeXs[selectedSkill] - 2, y + skillNodeYs[selectedSkill] - 2, i3 + 2, i5 + 2);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The bubble is the label width plus 10 pixels of padding, centred over the node and
			// placed fontHeight + 8 above it.
			skillBarWidth = boldFont.stringWidth(skillTable[selectedSkill][0] + skillLevels[selectedSkill] + "級") + 10;
			j4 = x + skillNodeXs[selectedSkill] + (i3 - skillBarWidth) / 2;
			k4 = y + skillNodeYs[selectedSkill] - fontHeight - 8;
			graphics.setColor(16776960);
			graphics.fillRoundRect(j4, k4, skillBarWidth, fontHeight + 4, 2, 4);
			graphics.setColor(0);
			graphics.drawString(skillTable[selectedSkill][0] + skillLevels[selectedSkill] + "級", j4 + 5, k4 + 2, Graphics.LEFT | Graphics.TOP);
			break;
		case 24:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(14211288);
			// Centres the text block assuming 100 pixels of width, with rows spaced fontHeight +
			// 5.
			int spareWidth = screenWidth - 100;
			int spareHeight = screenHeight - (fontHeight + 5) * dialogLines.length;
			for (int l10 = 0; l10 < dialogLines.length; l10++) {
				graphics.drawString(dialogLines[l10], x + spareWidth / 2,
						y + spareHeight / 2 + (fontHeight + 5) * l10,
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 31:
			i5 = panelImage.getWidth() / 24;
			k4 = 0;
			j5 = 0;
			l4 = 0;
			// The header clip covers the top 60 pixels, where the grids begin.
			graphics.setClip(x, y, screenWidth, 60);
			if (phase == 25)
				k4 = 0;
			else if (phase == 26)
				k4 = 1;
			drawOutlinedText(shopNames[k4],
					x + (screenWidth - boldFont.stringWidth(
							shopNames[k4]))
							/ 2, y + 10, 16711680, 16776960);

			graphics.drawImage(coinImage, x + 15, y + 40,
					Graphics.LEFT | Graphics.TOP);
			// Gold digits use a fixed glyph step of 7 instead of the width derived from
			// numberImage.
			drawDigitString(player.gold + "", numberImage, x + 15 + coinImage.getWidth() + 5, y + 42, 7);

			for (int j9 = 0; j9 < 6; j9++) {
				int cellWidth = slotImage.getWidth();
				int cellHeight = slotImage.getHeight();
				// Left grid is two columns by three rows at x + 10, and the right grid starts at x
				// + 100.
				int cellX = x + 10 + j9 % 2 * cellWidth;
				int cellY = y + 60 + j9 / 2 * cellHeight;
				graphics.setClip(cellX, cellY, cellWidth, cellHeight);
				graphics.drawImage(slotImage, cellX, cellY,
						Graphics.LEFT | Graphics.TOP);
				if (phase == 25)
					k4 = itemPage[j9];
				else if (phase == 26)
					k4 = equipPage[j9];
				// For phases other than 25 and 26, k4 keeps its value from the header or the
				// previous cell.
				if (k4 >= 1) {
					int iconX = cellX + (cellWidth - 24) / 2;
					int iconY = cellY + (cellHeight - 24) / 2;
					graphics.setClip(iconX, iconY, 24, 24);
					graphics.drawImage(panelImage, iconX - 24
							* ((k4 - 1) % i5),
							iconY - 24
									* ((k4 - 1) / i5),
							Graphics.LEFT | Graphics.TOP);
				}
			}
			for (int i10 = 0; i10 < 6; i10++) {
				int cellWidth = slotImage.getWidth();
				int cellHeight = slotImage.getHeight();
				int cellX = x + 10 + i10 % 2 * cellWidth;
				int cellY = y + 60 + i10 / 2 * cellHeight;
				// Only one grid shows a cursor at a time, chosen by tradeColumn.
				if ((screenState == 25 || screenState == 26) && tradeColumn == 0
						&& leftCursor
								- leftScroll * 2 == i10)

				{
					graphics.setClip(cellX + slotImage.getWidth() / 2
							+ (animFrame / 2) % 2, cellY + slotImage.getHeight()
							/ 2 + (animFrame / 2) % 2, slotImage.getWidth(),
							slotImage.getHeight());
					graphics.drawImage(boxIndexImage, cellX + slotImage.getWidth() / 2
							+ (animFrame / 2) % 2, cellY
							+ slotImage.getHeight() / 2 + (animFrame / 2) % 2,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			for (int j8 = 0; j8 < 6; j8++) {
				int cellWidth = slotImage.getWidth();
				int cellHeight = slotImage.getHeight();
				int cellX = x + 100 + j8 % 2 * cellWidth;
				int cellY = y + 60 + j8 / 2 * cellHeight;
				graphics.setClip(cellX, cellY, cellWidth, cellHeight);
				graphics.drawImage(slotImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
				if (shopPage[j8] >= 1) {
					int insetX = (cellWidth - 24) / 2;
					int insetY = (cellHeight - 24) / 2;
					// The += moves l9 and i7 to the icon origin, so the sheet offset below is
					// measured from the inset cell.
					graphics.setClip(cellX += insetX, cellY += insetY, 24, 24);
					graphics.drawImage(panelImage, cellX - 24
							* ((shopPage[j8] - 1) % i5),
							cellY - 24
									* ((shopPage[j8] - 1) / i5),
							Graphics.LEFT | Graphics.TOP);
				}
			}

			for (int i9 = 0; i9 < 6; i9++) {
				int cellWidth = slotImage.getWidth();
				int cellHeight = slotImage.getHeight();
				int cellX = x + 100 + i9 % 2 * cellWidth;
				int cellY = y + 60 + i9 / 2 * cellHeight;
				if ((screenState == 25 || screenState == 26) && tradeColumn == 1
						&& rightCursor
								- rightScroll * 2 == i9)

				{
					graphics.setClip(cellX + slotImage.getWidth() / 2
							+ (animFrame / 2) % 2, cellY + slotImage.getHeight()
							/ 2 + (animFrame / 2) % 2, slotImage.getWidth(),
							slotImage.getHeight());
					graphics.drawImage(boxIndexImage, cellX + slotImage.getWidth() / 2
							+ (animFrame / 2) % 2, cellY
							+ slotImage.getHeight() / 2 + (animFrame / 2) % 2,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
		default:
			break;
		}
	}

	// Draws a running colour gradient around the given rectangle (green on the skill screen, orange elsewhere)
	public void drawGlow(int x, int y, int width, int height) {
		// The clip reaches 8 pixels past the rectangle so strokes on the right and bottom edges,
		// drawn at x + width - 1 and y + height, are not cut off. Both width and height must be positive
		// because they are used as modulus and divisor.
		graphics.setClip(x, y, width + 8, height + 8);
		if (screenState != 23) {
			for (int k1 = 0; k1 < width; k1++) {
				// Each pixel's ramp value is 255 * ((len - i + glowPhase) % len) / len. With width =
				// 18 and glowPhase 0, pixel 0 gets 0 and pixel 1 gets 240, and each call shifts the
				// ramp one pixel. The bottom edge runs mirrored so the colour flows around the
				// loop.
				graphics.setColor(255, 255 * (((width - k1) + glowPhase) % width) / width, 0);
				graphics.fillRect(x + k1, y, 1, 2);
				graphics.fillRect((x + width) - 1 - k1, y + height, 1, 2);
			}
			for (int i2 = 0; i2 < height; i2++) {
				graphics.setColor(255, 255 * (((height - i2) + glowPhase) % height) / height, 0);
				graphics.fillRect(x + width - 1, y + i2, 2, 1);
				graphics.fillRect(x, (y + height - 1) - i2, 2, 1);
			}
		} else {
			for (int i2 = 0; i2 < width; i2++) {
				graphics.setColor(0, 255 * (((width - i2) + glowPhase) % width) / width, 0);
				graphics.fillRect(x + i2, y, 1, 2);
				graphics.fillRect((x + width) - 1 - i2, y + height, 1, 2);
			}
			for (int j2 = 0; j2 < height; j2++) {
				graphics.setColor(0, 255 * (((height - j2) + glowPhase) % height) / height, 0);
				graphics.fillRect(x + width - 1, y + j2, 2, 1);
				graphics.fillRect(x, (y + height - 1) - j2, 2, 1);
			}

		}
		// Advancing the offset on every call is what animates the glow across repeated frames.
		glowPhase++;
	}

	// Big-endian conversion of the first four bytes
	public static int  bytesToInt(byte[] bytes) {
		// Only the first byte is left unmasked, so its sign becomes the result's sign, while the
		// others are masked to stop sign extension. For example, {0, 0, 1, 2} gives 258, and fewer
		// than four bytes throws ArrayIndexOutOfBoundsException.
		return (bytes[0] << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
	
/*
 * Holds the game's shared state in static fields: actors and effects tables, inventory and shop
 * arrays, cursors and the current screen. It draws the popup text boxes for each screen, works out
 * melee hits between actors, and hands out drops, experience and level-ups. Skill and death
 * effects go into a shared effect table. A hit runs attackNearby, which lowers hp and, on a kill,
 * may call getRandomItem, addDeathEffect or loadEndScript. A skill cast runs useSkill, which
 * checks level and MP, pays the cost and queues an Effect through addEffect. The static graphics
 * must be set before drawTextBox is called.
 */


	public static final String[] skipTexts = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};
	public static final String[] shopLabels = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
			"\u8d2d\u4e70\u6280\u80fd"};
	public static String[] unitSprites;
	public boolean enabled;
	/**
	 * Indexes into itemTable that a random equipment drop picks from; the bag stores each one plus
	 * one.
	 */
	public static final byte[] equipNums = {0, 1, 3, 4, 8, 9, 10, 13};
	/**
	 * Indexes into potionTable that a random item drop picks from, stored plus one like equipNums.
	 */
	public static final byte[] itemNums = {0, 1, 3, 4, 5};
	//每個技能: {基礎傷害, 消耗魔法, ...}
	public static final int[][] skillStats = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
			{60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
	public static byte shopMode;
	public static byte currentScreen;
	public static final int fh = font.getHeight();
	public static int SCR_H;
	public static Random rand = new Random();
	public static Image deadeffect;
	public static Image[] smallSkillImages;
	public static Image[] effectsImages;
	public static Image equipImages;
	public static int numActor;
	public static int numEffects;
	public static Image[] images = new Image[cacheSize];
	public static int animPhrase;
	public Player musicPlayer;
	public iApp midlet;
	public static byte[] equipedState;
	public static byte[] bagState;
	public static byte[] armorIDstate;
	public static byte[] shopStock;
	public static int cursorL;
	public static int cursorR;
	public static int bagOffset;
	public static int armorPage;
	public static int byState;
	public static int shopCursor;
	public static int stockCursor;
	public static int stockPage;
	/**
	 * Amount added to listPosition on every even animFrame, so dialog text moves up 4 pixels per
	 * step.
	 */
	public int scroll = -4;
	public int phrase;
	public boolean messageShown;
	public int messageTimer;
	public byte messageId = 0;
	public int learnState = 0;
	public int atkaniId = -1;
	public boolean messageDisplayed;
	public int lastActor;
	public int SHUAdA;

	/**
	 * Draws a framed box whose text and icon layout depend on screenState. The current colour is
	 * saved and put back at the end, but the clip is left as the last case set it.
	 */
	public void drawTextBox(String[] box,int x,int y,int w,int h)
	{
		drawFrame(listImages,x,y,w,h);
		int color = graphics.getColor();
		graphics.setColor(0xD8D8D8);
		switch(screenState)
		{
			case 3:
			{
				graphics.setClip(x,y+5,w,h-10);
				// Pages the list up 2 pixels per frame while its height overflows, and undoes the
				// step once it would fit. With fh 12, 20 lines and screenHeight 208, listPosition goes 0,
				// -2 … -40; at -42 the test 250 <= 250 passes and undoes it, so the list stays at
				// -40.
				if(10+fh*box.length>screenHeight-listPosition)
				{
					listPosition-=2;
					if(10+fh*box.length<=screenHeight-listPosition)//確認第一端內容時視窗不會塞住部分選項
						listPosition+=2;
				}
				for(int i=0;i<box.length;i++)
					graphics.drawString(box[i],x+4,y+listPosition+5+i*fh,Graphics.LEFT|Graphics.TOP);
			}
			break;
			default:
				graphics.setClip(x+2,y+26,w-4,menuHeight-26);
				if(animFrame%2==0)
				{
					// Text is drawn from y+menuHeight+listPosition, so it starts at the bottom of
					// the box and rises. A step that passes the limit is undone, and the text
					// holds there.
					listPosition+=scroll;
					if(dialogLines.length*fh<=menuHeight-26)//如果待顯示的資料量<懸浮視窗高度,就滾動到某一端即可重複播放
					{
						if(listPosition<-(menuHeight-26))
							listPosition-=scroll;
					}
					else
					{
						// For long text the limit -len*fh puts the last line on the bottom row of
						// the box; for short text the limit -(menuHeight-26) puts the first line
						// at the top of the clip.
						if(listPosition<-dialogLines.length*fh)
							listPosition-=scroll;	
					}
				}
				for(int i=0;i<box.length;i++)
					graphics.drawString(box[i],x+5,y+menuHeight+listPosition+(i)*fh,Graphics.LEFT|Graphics.TOP);
		}
			int index=0;
			//繪製圖示
			graphics.setClip(x+8,y+4,24,24);
		switch(screenState)
		{
			case 18:
			{
				// Icon sheets are grids of 24-pixel cells. Shifting the image left by index%col
				// cells and up by index/col cells puts one cell in the 24x24 clip. With width 96,
				// col is 4 and index 6 shifts 48 left and 24 up.
				int col = equipImage.getWidth()/24;
				// Cursor values below 4 point at equipped slots; others point into the bag page at
				// bagCursor-bagScroll. The state arrays hold id plus one, hence the -1.
				if(equipCursor<4)
					index = equipped[equipCursor]-1;
				else
					index = equipPage[bagCursor-bagScroll]-1;
				graphics.drawImage(equipImage,x+8-index%col*24,y+4-index/col*24,Graphics.TOP|Graphics.LEFT);	
				graphics.setClip(x,y,w,h);
				graphics.setColor(0xFFFF00);
				graphics.drawString(itemTable[index][1],x+8+24+10,y+4,Graphics.TOP|Graphics.LEFT);
					
				int labelRow=0,buttonY=0,buttonX=0;
				if(equipCursor<4)
					labelRow = 1;
				for(int i=0;i<2;i++)
				{
					int deltaX = 0;
					if(popupChoice==i)
						deltaX=(animFrame/2)%2;//震動動畫			
					// i*(w-popupImages[0].getWidth()-16) puts button 0 at the left margin and button 1 flush
					// with the right margin.
					buttonX = x+8+i*(w-popupImages[0].getWidth()-16)+deltaX;
					buttonY = y+h-popupImages[0].getHeight()-8;
					graphics.setClip(buttonX,buttonY,popupImages[0].getWidth(),popupImages[0].getHeight());
					graphics.drawImage(popupImages[0],buttonX,buttonY,Graphics.TOP|Graphics.LEFT);
					// popupImages[1] is a strip of four labels, each a quarter of its height. The
					// clip shows one quarter, and offset picks which: row 1 for an equipped item
					// or row 0 for a bag item on the left, row 2 on the right.
					graphics.setClip(buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,popupImages[1].getWidth(),popupImages[1].getHeight()/4);
					if(i==1)
						labelRow = 2;
					graphics.drawImage(popupImages[1],buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY-labelRow*popupImages[1].getHeight()/4,Graphics.TOP|Graphics.LEFT);
				}
			}
			break;
			case 19:
			{
				graphics.setClip(x+6,y+6,24,24);
				graphics.setColor(0x52482F);
				graphics.fillRect(x+7,y+7,18,18);
				graphics.setClip(x+8,y+8,16,16);
				// Skill icons sit in a 16-pixel vertical strip in reverse order: selectedSkill 7 is the
				// top row, and selectedSkill 5 shifts up 32 pixels to row 2.
				graphics.drawImage(skillImages[0],x+8,y+8-(7-selectedSkill)*16,Graphics.TOP|Graphics.LEFT);
					
				graphics.setClip(x,y,120,menuHeight);		
				graphics.setColor(0xFFFF00);
				graphics.drawString(skillTable[selectedSkill][0],x+8+24+10,y+8,Graphics.TOP|Graphics.LEFT);
				int buttonX=0,buttonY=0,labelRow=3;
					
				for(int i=0;i<2;i++)
				{
					// With skillLearnable 0 only the right button is drawn. The left one would use
					// label row 3, because labelRow starts at 3.
					if(i==0 && skillLearnable==0)//不繪製學習按鈕
						continue;
					buttonX = 0;
					if(popupChoice==i)
						buttonX=(animFrame/2)%2;//震動動畫			
					buttonX += x+8+i*(w-popupImages[0].getWidth()-16);
					buttonY = y+h-popupImages[0].getHeight()-8;
					graphics.setClip(buttonX,buttonY,popupImages[0].getWidth(),popupImages[0].getHeight());
					graphics.drawImage(popupImages[0],buttonX,buttonY,Graphics.TOP|Graphics.LEFT);
					graphics.setClip(buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,popupImages[1].getWidth(),popupImages[1].getHeight()/4);
					if(i==1)
						labelRow = 2;
					buttonY-=labelRow*popupImages[1].getHeight()/4;
					graphics.drawImage(popupImages[1],buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,Graphics.TOP|Graphics.LEFT);
				}
			}
			break;
			case 21:
			{
				int col = panelImage.getWidth()/24;
				// Armor list pages hold three entries, so the cursor minus itemScroll*3 is the slot
				// on the page.
				index = itemPage[itemCursor-itemScroll*3]-1;
				graphics.drawImage(panelImage,x+8-index%col*24,y+4-index/col*24,Graphics.TOP|Graphics.LEFT);		
				graphics.setClip(x,y,w,h);		
				graphics.setColor(0xFFFF00);
				graphics.drawString(potionTable[index][0],x+8+24+10,y+4,Graphics.TOP|Graphics.LEFT);

				for(int i=0;i<2;i++)
				{
					int buttonX = 0;
					if(popupChoice==i)
						buttonX=(animFrame/2)%2;//震動動畫			
					buttonX += x+8+i*(w-popupImages[0].getWidth()-16);
					int buttonY = y+h-popupImages[0].getHeight()-8;
					graphics.setClip(buttonX,buttonY,popupImages[0].getWidth(),popupImages[0].getHeight());
					graphics.drawImage(popupImages[0],buttonX,buttonY,Graphics.TOP|Graphics.LEFT);
					graphics.setClip(buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,popupImages[1].getWidth(),popupImages[1].getHeight()/4);
					int labelRow = 0;
					if(i==1)
						labelRow = 2;
					graphics.drawImage(popupImages[1],buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY-labelRow*popupImages[1].getHeight()/4,Graphics.TOP|Graphics.LEFT);

				}
					
			}
			break;
			case 27://賣出
			case 28://買進
			{
				int col = panelImage.getWidth()/24;
				// Screen 27 sells from itemPage when phase is 25, or from equipPage when it
				// is 26. Screen 28 buys from shopPage. Both use two-entry pages.
				if(screenState==27)
				{
					if(phase==25)
					{
						index = itemPage[leftCursor-leftScroll*2]-1;
					}
					else if(phase==26)
					{
						index = equipPage[leftCursor-leftScroll*2]-1;
					}
				}
				else if(screenState==28)
				{
					index = shopPage[rightCursor-rightScroll*2]-1;
				}
				graphics.drawImage(panelImage,x+2-index%col*24,y+2-index/col*24,Graphics.TOP|Graphics.LEFT);		
				graphics.setClip(x,y,w,h);		
				graphics.setColor(0x00FF00);
				String str = "";
				if(phase==25)
					str = potionTable[index][0];
				else if(phase==26)
					str = itemTable[index][1];
				graphics.drawString(str,x+2+24+10,y+2,Graphics.TOP|Graphics.LEFT);

				String[] text = sellOptions;
				if(screenState==28)
					text = buyOptions;
				for(int i=0;i<text.length;i++)
				{
					graphics.setColor(0xFFFF00);
					int buttonX = 0;
					if(popupChoice==i)
					{
						graphics.setColor(0xFF0000);
						buttonX=(animFrame/2)%2;//震動動畫		
					}
					// Button 0 is left-aligned at x+5; button 1 ends 0 pixels from the right edge
					// because its own width is subtracted. The selected label is red and shakes.
					graphics.drawString(text[i],x+5+i*(w-font.stringWidth(text[i])-5)+buttonX,y+h-fh-4,Graphics.TOP|Graphics.LEFT);
				}
			}
			break;
			default:
			break;
		}
		graphics.setColor(color);
	}

	/**
	 * Lets a ground actor with id 0 to 10 in state 1 hit at most one target per call. The method
	 * returns right after the first hit.
	 */
	public void attackNearby(Actor src)
	{		
		if(src.form>10||src.removed)
			return;
		
		if(src.state!=1)
			return;
		
		int sy = src.y+src.height/2;
		int sx = src.x+src.width/2;
		// Only targets whose centre is within 30 pixels on both axes, alive, on screen and not the
		// attacker itself are tested.
		for(int i=0;i<unitCount;i++)
		{
			//玩家方只攻擊id 5~10的角色,id 5以上的攻擊者可攻擊任何角色
			if(src.team==0 && actors[i].form>=5 && actors[i].form<=10 || src.form>=5)
			{
				int ty = actors[i].y+actors[i].height/2;
				int tx = actors[i].x+actors[i].width/2;
				if(!actors[i].removed && actors[i]!=src && Math.abs(sy-ty)<=30 && Math.abs(sx-tx)<=30 && isOnScreen(actors[i]))
				{
					boolean collided = false;					
					switch(src.facing)
					{
						case 5:
						case 7:
							// Attack types 5 and 7 probe nine points on the attacker's left half:
							// x, x+w/4 and x+w/2 at the top, the middle and two-thirds down. Types
							// 6 and 8 probe the right side instead.
							if(actors[i].contains(src.x,src.y)||actors[i].contains(src.x+src.width/4,src.y)||actors[i].contains(src.x+src.width/2,src.y)
								||actors[i].contains(src.x,src.y+src.height/2)||actors[i].contains(src.x+src.width/4,src.y+src.height/2)||actors[i].contains(src.x+src.width/2,src.y+src.height/2)
								||actors[i].contains(src.x,src.y+src.height*2/3)||actors[i].contains(src.x+src.width/4,src.y+src.height*2/3)||actors[i].contains(src.x+src.width/2,src.y+src.height*2/3))
							{
								// Damage is attack minus the target's defense. If that is zero or
								// less, >>>1 makes the random number non-negative and %5+3 gives a
								// chip of 3 to 7. For example, attack 20 against defense 25 still
								// deals 3 to 7.
								int damage = src.attack-actors[i].defense;
								if(damage<=0)
									damage = (random.nextInt()>>>1)%5+3;
								actors[i].hp-=damage;
								collided = true;
							}
						break;
						case 6:
						case 8:
							if(actors[i].contains(src.x+src.width/2,src.y)||actors[i].contains(src.x+src.width*3/4,src.y)||actors[i].contains(src.x+src.width,src.y)
								||actors[i].contains(src.x+src.width/2,src.y+src.height/2)||actors[i].contains(src.x+src.width*3/4,src.y+src.height/2)||actors[i].contains(src.x+src.width,src.y+src.height/2)
								||actors[i].contains(src.x+src.width/2,src.y+src.height*2/3)||actors[i].contains(src.x+src.width*3/4,src.y+src.height*2/3)||actors[i].contains(src.x+src.width,src.y+src.height*2/3))
							{
								int damage = src.attack-actors[i].defense;
								if(damage<=0)
									damage = (random.nextInt()>>>1)%5+3;
								actors[i].hp-=damage;
								collided = true;
							}
						break;
						default:
						break;
					}			

					if(collided)
					{
						// Only hp strictly below zero counts as a kill. Team 0 actors are clamped
						// to 0 but not marked dead; the player's loss opens message 0, and actor
						// id 10 starts the ending script.
						if(actors[i].hp<0)
						{
							actors[i].hp = 0;
							if(actors[i].team!=0)
								actors[i].removed = true;
							if(src==player && (src.form==0||src.form==2))
								getRandomItem(actors[i]);
							if(actors[i]==player)
								openMessage(0);
							addDeathEffect(actors[i]);
							if(actors[i].form==10)
								loadEndScript();
						}
						else
						{
							// A surviving target records the hit strength, and its hurtTimer is
							// restarted only when it is at 20 or more.
							actors[i].hitpower = src.attack;
							if(actors[i].hurtTimer>=20)
								actors[i].hurtTimer = 0;
						}
						if(src==player && (player.form==0 || player.form==2))
						{
							// Experience is the target's attack / 5, so attack 24 gives 4, capped
							// at expNeeded. Reaching the cap sets the level-up flags: formAfter is 1, or
							// 3 when the player is form 2.
							player.exp+=actors[i].attack/5;
							if(player.exp>=player.expNeeded)
							{
								player.exp=player.expNeeded;
								int newForm = 1;//默認為1
								if(player.form==2)
									newForm = 3;
								
								transformPending = true;
								formBefore = player.form;
								formAfter = newForm;
							}
						}
						return;
					}
				}
				// A non-player attacker stops after the first actor that passes the side filter,
				// whether it hit or not.
				if(src!=player)
					return;
			}
		}
	}

	/**
	 * Runs after the player kills victim; a roll of 0 to 49 decides the reward. Rolls of 3 or more call
	 * addEnergy, 0 gives attack/10 coins, 1 a bag item and 2 a piece of equipment.
	 */
	public void getRandomItem(Actor victim)
	{
		// Integer division: a defense below 50 adds nothing.
		player.debuff+=victim.defense/50;
		int rnd = Math.abs(random.nextInt())%50;
		boolean leveledUp = false;
		if(rnd>=3)
			addEnergy(victim.attack);
		if(rnd==0)
		{
			player.gold+=victim.attack/10;
			player.status = "得到金幣 "+victim.attack/10;
		}				
		else if(rnd==1)
		{
			int itemPick = Math.abs(random.nextInt())%itemNums.length;
			if(addItem((byte)(itemNums[itemPick]+1)))
				player.status = "得到"+potionTable[itemNums[itemPick]][0];	
			else
				player.status = "箱子已滿！";
		}
		else if(rnd==2)
		{
			int equipPick = Math.abs(random.nextInt())%equipNums.length;
			addEquip((byte)(equipNums[equipPick]+1));
			player.status = "得到"+itemTable[equipNums[equipPick]][1];
		}
		
		// A level-up message replaces any drop message set above.
		if(levelUp(player.level))
		{
			leveledUp = true;
			player.status = "升級到"+player.level+"級";
		}

		// player.energy is reset when it has reached 20, but only on a roll of 0 to 2 or a level-up.
		if(rnd>2 && !leveledUp)
		{}
		else if(player.energy>=20)
			player.energy=0;//狂暴重置
	}

	/**
	 * Reuses the first null slot below effectCount, so freed slots fill before the table grows;
	 * otherwise appends and raises the count.
	 */
	public void addEffect(Effect e)
	{
		int freeSlot = -1;
		for(int i=0;i<effectCount;i++)
		{
			if(effects[i]==null)
			{
				freeSlot=i;
				effects[freeSlot] = e;
				break;
			}
		}
		if(freeSlot==-1)
		{
			effects[effectCount] = e;
			effectCount++;
		}
	}

	/**
	 * Casts skill skillIndex (0 to 7). Level 0 or less shows message 0 and not enough MP shows message
	 * 1; both restart noticeTimer and cost nothing.
	 */
	public void useSkill(int skillIndex)
	{
		if(skillIndex<0 || skillIndex>=8)
			return;
		if(skillLevels[skillIndex]<=0)
		{
			noticeShown = true;
			noticeTimer = 0;
			noticeIndex = 0;
			return;
		}
		if(player.mp<skillStats[skillIndex][1])
		{
			noticeShown = true;
			noticeTimer = 0;
			noticeIndex = 1;
			return;
		}
			
		int time = 0;
		if(skillIndex==0)
			activeFx=skillIndex;
		addMp(-skillStats[skillIndex][1]);
		// Damage is base damage + 3 per level: skill 2 at level 3 deals 35+9=44 and costs 25 MP.
		int damage = skillStats[skillIndex][0]+3*skillLevels[skillIndex];
		switch(skillIndex)
		{
			case 0:
				// effectsImages is rebuilt with a single image on each cast, and only skill 0
				// passes time 2 and sets activeFx.
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg0.png");
				time = 2;
				break;
			case 1:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg1.png");
			break;
			case 2:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg2.png");
			break;
			case 3:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg3.png");
			break;
			case 4:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg4.png");
			break;
			case 5:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg5.png");
			break;
			case 6:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg6.png");
			break;
			case 7:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg6.png");
			break;
			default:
			break;
		}
		addEffect(new Effect(effectsImages[0],player.x,player.y,damage,skillIndex,0,(byte)time));
	}

	public void addDeathEffect(Actor actor)
	{
		// A death marker at the actor's position, with 0 in the argument that useSkill fills with
		// damage, type -1, the dead actor's team and time 1.
		addEffect(new Effect(deadImage,actor.x,actor.y,0,-1,actor.team,(byte)1));	
	}

	public void loadEndScript()
	{
		// Runs from attackNearby when an actor of form 10 dies, loading this script into the current
		// scene.
		loadScript(currentScene, "/end.s");		
	}

	public void dragonAttack()
	{
		effectsImages = new Image[1];
		effectsImages[0] = loadImage("/dragon0.png");
		// Queues an effect at the player with type -3, passing the player's attack where useSkill
		// passes damage.
		addEffect(new Effect(effectsImages[0],player.x,player.y,player.attack,-3,player.team,(byte)0));
		
	}

/*
 * Holds the game's shared state and runs its menu, dialog, inventory, shop, skill and level-up
 * rules, plus two timed screen effects. Dialogs and notices wrap their text, set `screenState` and then
 * call setState(4). The bag arrays store 1-based ids, with 0 marking an empty slot. The page arrays
 * are windows copied out of the bags by the refresh methods, and confirmAction reads the cursor
 * fields against those windows to commit an action and pick the next state. Lightning and the
 * doctor heal each start with one call, advance once per frame through a draw call, and end with a
 * call that frees their images and applies damage or healing.
 */


   public static final String[] SKIP_HINT = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};
   public static final String[] TRANSFORM_TEXTS = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ", "\u8b8a\u56de\u5230 ",
         "\u653b\u64ca: ", " \u9632\u79a6: "};
   public static final String[] HERO_NAMES = {"\u5e15\u7d22", "\u897f\u5854", "\u91ab\u58eb\u7f85\u5091"};
   public static final String[] SELL_OPTIONS = {"\u8ce3\u51fa", "\u53d6\u6d88"};
   public static final String[] SHOP_MENU = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
         "\u8d2d\u4e70\u6280\u80fd"};
   public static final String[] MAGIC_ERRORS = {"\u4e0d\u80fd\u4f7f\u7528\u6b64\u6cd5\u8853\uff01",
         "\u6cd5\u529b\u4e0d\u5920\uff01"};
   public static String[] textTable;
   public static final byte[] SLOT_ORDER = {0, 1, 3, 4, 5};
   // per skill: unused, unused, maximum level, point cost
   public static final int[][] SKILL_DATA = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
         {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
   public static byte shopType;
   public static byte previousState;
   public static byte state;
   public boolean cutsceneActive;
   public static Image faceImage;
   public int dialogOffset;
   public int dialogTick;
   public int dialogMode;
   public boolean dialogFinished;
   public static Image[] menuIcons;
   public static Image frameImage;
   public byte[][] tileData;
   public int effectWidth;
   public int effectHeight;
   public static String[] cachedNames = new String[GameCanvas.cacheSize];
   public static Image[] cachedImages = new Image[GameCanvas.cacheSize];
   /**
    * Two lists of 0-based equipment ids; fillShopEquips uses the second one once player.level is
    * above 5.
    */
   public static final byte[][] SHOP_EQUIP_LISTS = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15}};
   public static final byte[] SHOP_ITEM_LIST = {0, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Four worn slots, indexed by column 0 of a monsterStats row; each holds an equipment id plus
    * one, or 0 when empty.
    */
   public static byte[] equipped;
   public static int equipMenuRow;
   public static int bagIndex;
   public static int bagPageStart;
   public static int itemPageRow;
   public static int itemIndex;
   public static int confirmChoice;
   public static int sellIndex;
   public static int sellPageRow;
   public static int shopPageRow;
   public static int savedSceneY = 0;
   public static int savedSceneX = 0;
   /**
    * Three bolt paths; BOLT_X[p] and BOLT_Y[p] are read with the same index, so each pair must
    * have equal length (8, 11 and 10 points).
    */
   public static int[][] BOLT_X = {{21, 40, 58, 89, 110, 126, 147, 167}, {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
         {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}};
   public static int[][] BOLT_Y = {{97, 107, 113, 104, 117, 108, 97, 113},
         {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31}, {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}};
   public boolean lightningActive = false;
   public Image[] lightningImages;
   public int lightningStep;
   public int lightningPattern = 0;
   public int lightningOffsetX;
   public int lightningOffsetY;
   public int flashFrame;
   public boolean healActive = false;
   public int healPhase = 0;
   public Image[] healImages;
   public int healTimer;
   /**
    * Phase 0 of the heal lasts until letterboxHeight reaches 40, so with a step of 5 it takes 8 frames.
    */
   public int letterboxStep = 5;
   public int healRingSize;
   public int healRingGrowth = 20;
   public int skillPoints;
   public int learnedSkillCount = 0;
   public int skillRow;
   /**
    * One level per SKILL_DATA row; 0 means the skill is not learned yet.
    */
   public int[] skillLevels = new int[8];
   public int skillMode = 0;
   /**
    * Parallel to SPEAKER_FACES: the index of the matching name picks the face image path.
    */
   public static final String[] SPEAKER_NAMES = {"\u5e15\u7d22", "\u897f\u5854", "\u91ab\u751f", "\u58eb\u5175",
         "\u9f8d\u65cf\u570b\u738b", "\u4eba\u985e\u570b\u738b", "\u5df4\u59c6"};
   public static final String[] SPEAKER_FACES = {"/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace",
         "/peoKingFace", "/baMuFace"};
   public String[] noticeLines;
   public boolean noticeConfirm;

   /**
    * Finds the speaker with an exact compareTo match. An unknown speaker only clears
    * inputLocked and returns, so no dialog opens and `screenState` is unchanged. On a match the line,
    * offset and tick counters reset, the face and panel images load, the text is wrapped 20 pixels
    * narrower than the screen, and the canvas enters state 8.
    */
   public void startDialog(String speaker, String text, int speakerSide) {
      int speakerIndex = -1;
      for (int i = 0; i < SPEAKER_NAMES.length; i++) {
         if (speaker.compareTo(SPEAKER_NAMES[i]) == 0) {
            speakerIndex = i;
            break;
         }
      }
      inputLocked = false;
      if (speakerIndex == -1) {
         return;
      }
      this.speakerSide = speakerSide;
      lineOffset = 0;
      storyLineIndex = 0;
      charIndex = 0;
      storyPageDone = false;
      speakerImage = loadImage(new StringBuffer().append(SPEAKER_FACES[speakerIndex]).append(".png").toString());
      nextPageImage = loadImage("/p.png");
      storyLines = wrapText(text, screenWidth - 20);
      screenState = 8;
      setState((byte) 4);
   }

   /**
    * Wraps the text like startDialog but loads no images; noticeConfirm is stored for whatever
    * handles state 12.
    */
   public void showNotice(String text, boolean confirm) {
      noticeTextLines = wrapText(text, screenWidth - 20);
      noticeConfirm = confirm;
      screenState = 12;
      setState((byte) 4);
   }

   /**
    * Copies equipPage.length entries from equipBag starting at start, so start + equipPage.length
    * must not exceed equipBag.length. Callers pass bagScroll or leftScroll * 2.
    */
   public void refreshEquipPage(int start) {
      for (int i = 0; i < equipPage.length; i++) {
         equipPage[i] = equipBag[start + i];
      }
   }

   public void refreshItemPage(int start) {
      for (int i = 0; i < itemPage.length; i++) {
         itemPage[i] = itemBag[start + i];
      }
   }

   /**
    * Opens trade grid 25 (items) or 26 (equipment) on the first six-cell page of the bag and of
    * the stock; its panel slides out to play, where releaseUnusedImages frees it.
    */
   public void openTrade(int state) {
      phase = (byte) state;
      tradeColumn = 0;
      leftCursor = leftScroll = rightCursor = rightScroll = 0;
      if (state == 25) {
         itemPage = new byte[6];
         refreshItemPage(0);
         fillShopItems(0);
         panelImage = loadImage("/arm.png");
      } else {
         equipPage = new byte[6];
         refreshEquipPage(0);
         fillShopEquips(0);
         panelImage = loadImage("/equipImg.png");
      }
      slotImage = loadImage("/box.png");
      boxIndexImage = loadImage("/boxIndex.png");
      numberImage = loadImage("/number.png");
      coinImage = loadImage("/coin.png");
      panelImages = loadPanelFrames();
      battlePanel = new Panel(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
      screenState = (byte) state;
   }

   /**
    * Stores each list id plus one, so 0 can mark an empty cell. With start 4 and a six-cell page,
    * the cells become 5, 6, 7, 8, 0, 0, because SHOP_ITEM_LIST ends at index 7.
    */
   public void fillShopItems(int start) {
      for (int i = 0; i < shopPage.length; i++) {
         if (i + start < SHOP_ITEM_LIST.length) {
            shopPage[i] = (byte) (SHOP_ITEM_LIST[i + start] + 1);
         } else {
            shopPage[i] = 0;
         }
      }
   }

   /**
    * Same scheme as fillShopItems, but the list is chosen by level: 9 entries up to level 5 and 10
    * entries after that.
    */
   public void fillShopEquips(int start) {
      int list = 0;
      if (player.level > 5) {
         list = 1;
      }
      for (int i = 0; i < shopPage.length; i++) {
         if (i + start < SHOP_EQUIP_LISTS[list].length) {
            shopPage[i] = (byte) (SHOP_EQUIP_LISTS[list][i + start] + 1);
         } else {
            shopPage[i] = 0;
         }
      }
   }

   // Applies the answer of the current confirmation box
   public void confirmAction() {
      // Menu images are dropped before any branch, so whichever state comes next has to reload
      // them.
      listImages = null;
      popupImages = null;
      System.gc();
      switch (screenState) {
         case 18:
            if (popupChoice == 0) {
               boolean done;
               // Rows 0 to 3 are the four worn slots and take the item off. Lower rows equip the
               // bag item at bagCursor, whose position in the current page is bagCursor -
               // bagScroll.
               if (equipCursor < 4) {
                  done = unequip(equipCursor);
               } else {
                  done = equip(bagCursor - bagScroll);
               }
               // On failure `screenState` stays 18, so the warning appears over the same confirmation.
               if (!done) {
                  openMessage(equipCursor < 4 ? 3 : 2);
                  break;
               }
               screenState = 17;
               break;
            }
            screenState = 17;
            break;
         case 19:
            // In skill mode 0 the answer is ignored and control returns to the skill screen.
            if (skillLearnable == 0) {
               screenState = 23;
               break;
            }
            if (popupChoice == 0) {
               // Learning a new skill costs SKILL_DATA column 3. For skill 2, which costs 8,
               // having 10 points gives level 1 and leaves 2 points. The level is capped at column
               // 2.
               if (skillLevels[selectedSkill] == 0) {
                  if (skillPoints >= SKILL_DATA[selectedSkill][3]) {
                     if (++skillLevels[selectedSkill] > SKILL_DATA[selectedSkill][2]) {
                        skillLevels[selectedSkill] = SKILL_DATA[selectedSkill][2];
                     }
                     skillPoints -= SKILL_DATA[selectedSkill][3];
                     unlockedSkillCount++;
                     if (unlockedSkillCount > 8) {
                        unlockedSkillCount = 8;
                     }
                     if (skillPoints < 0) {
                        skillPoints = 0;
                     }
                     screenState = 23;
                     break;
                  }
                  openMessage(-2);
                  break;
               }
               // Raising a skill that is already learned costs exactly one point.
               if (skillPoints > 0) {
                  if (++skillLevels[selectedSkill] > SKILL_DATA[selectedSkill][2]) {
                     skillLevels[selectedSkill] = SKILL_DATA[selectedSkill][2];
                  }
                  if (--skillPoints < 0) {
                     skillPoints = 0;
                  }
                  screenState = 23;
                  break;
               }
               openMessage(-2);
               break;
            }
            screenState = 23;
            break;
         case 21:
            if (popupChoice == 0) {
               // Item pages hold three entries per row, so the page cell is itemCursor -
               // itemScroll * 3; the stored id is one higher than its shopPrices row.
               useItem(itemPage[itemCursor - itemScroll * 3] - 1);
               itemBag[itemCursor] = 0;
               refreshItemPage(itemScroll * 3);
            }
            screenState = 20;
            break;
         case 27:
            // selling returns half the price
            if (popupChoice == 0) {
               if (phase == 25) {
                  // Integer division: a price of 25 in column 5 pays back 12. phase 25 sells
                  // items and 26 sells equipment.
                  player.gold += shopPrices[itemBag[leftCursor] - 1][5] / 2;
                  itemBag[leftCursor] = 0;
                  refreshItemPage(leftScroll * 2);
               } else if (phase == 26) {
                  player.gold += monsterStats[equipBag[leftCursor] - 1][5] / 2;
                  equipBag[leftCursor] = 0;
                  refreshEquipPage(leftScroll * 2);
               }
            }
            screenState = prevState;
            break;
         case 28:
            if (popupChoice == 0) {
               int failure = 0;
               int found = 0;
               if (phase == 25) {
                  int slot = 0;
                  // Looks for the first empty bag slot. found records that one existed and failure
                  // records why the purchase failed: 1 means too little gold and 2 means no free
                  // slot.
                  while (slot < itemBag.length) {
                     if (itemBag[slot] != 0) {
                        slot++;
                        continue;
                     }
                     if (player.gold >= shopPrices[shopPage[rightCursor - rightScroll * 2] - 1][5]) {
                        itemBag[slot] = shopPage[rightCursor - rightScroll * 2];
                        player.gold -= shopPrices[shopPage[rightCursor - rightScroll * 2] - 1][5];
                     } else {
                        failure = 1;
                     }
                     found = 1;
                     break;
                  }
                  if (found != 0) {
                     refreshItemPage(leftScroll * 2);
                  } else {
                     failure = 2;
                  }
               } else if (phase == 26) {
                  int slot = 0;
                  while (slot < equipBag.length) {
                     if (equipBag[slot] != 0) {
                        slot++;
                        continue;
                     }
                     if (player.gold >= monsterStats[shopPage[rightCursor - rightScroll * 2] - 1][5]) {
                        equipBag[slot] = shopPage[rightCursor - rightScroll * 2];
                        player.gold -= monsterStats[shopPage[rightCursor - rightScroll * 2] - 1][5];
                     } else {
                        failure = 1;
                     }
                     found = 1;
                     break;
                  }
                  if (found != 0) {
                     refreshEquipPage(leftScroll * 2);
                  } else {
                     failure = 2;
                  }
               }
               // On either failure `screenState` stays 28, so the confirmation remains behind the
               // warning; only success or a "no" returns to prevState.
               if (failure == 1) {
                  openMessage(1);
                  break;
               }
               if (failure == 2) {
                  openMessage(3);
                  break;
               }
               screenState = prevState;
               break;
            }
            screenState = prevState;
            break;
         default:
            break;
      }
   }

   /**
    * Moves the worn piece into the first empty bag slot. If the bag is full it returns false and
    * leaves the piece worn with its stats intact. Taking off slot 1 resets weaponStyle to 0. The
    * stats are removed before the slot is cleared, because applyEquipStats needs the id.
    */
   public boolean unequip(int slot) {
      int found = 0;
      int i = 0;
      while (i < equipBag.length) {
         if (equipBag[i] != 0) {
            i++;
            continue;
         }
         equipBag[i] = equipped[slot];
         if (slot == 1) {
            player.weaponStyle = 0;
         }
         found = 1;
         break;
      }
      if (found != 0) {
         applyEquipStats(equipped[slot] - 1, -1);
         equipped[slot] = 0;
         refreshEquipPage(bagScroll);
         return true;
      }
      return false;
   }

   /**
    * pageIndex and bagCursor must point at the same item: the page was copied from bagScroll,
    * and bagCursor - bagScroll is passed in. Column 0 of the table row gives the target slot and
    * column 6 the required level. If that slot is occupied, the old piece's stats come off and the
    * piece takes the freed bag cell, so no empty slot is needed.
    */
   public boolean equip(int pageIndex) {
      int slot = monsterStats[equipPage[pageIndex] - 1][0];
      if (player.level >= monsterStats[equipPage[pageIndex] - 1][6]) {
         if (equipped[slot] == 0) {
            equipped[slot] = equipPage[pageIndex];
            equipBag[bagCursor] = 0;
            applyEquipStats(equipped[slot] - 1, 1);
         } else {
            byte old = equipped[slot];
            applyEquipStats(equipped[slot] - 1, -1);
            equipped[slot] = equipPage[pageIndex];
            equipBag[bagCursor] = old;
            applyEquipStats(equipped[slot] - 1, 1);
         }
         // Weapon ids 5 to 7 (0-based) map to weaponStyle 1 to 3; for example, id 6 gives style 2.
         if (slot == 1 && equipped[slot] - 1 >= 5 && equipped[slot] - 1 <= 7) {
            player.weaponStyle = equipped[slot] - 1 - 4;
         } else if (slot == 1) {
            player.weaponStyle = 0;
         }
         refreshEquipPage(bagScroll);
         return true;
      }
      return false;
   }

   // sign is 1 to add the equipment's bonuses, -1 to remove them
   public void applyEquipStats(int equipId, int sign) {
      switch (monsterStats[equipId][0]) {
         case 0:
         case 2:
         case 3:
            player.maxHp += sign * monsterStats[equipId][1];
            player.defense += sign * monsterStats[equipId][3];
            break;
         case 1:
            player.attack += sign * monsterStats[equipId][2];
            break;
         default:
            break;
      }
   }

   /**
    * Type 0 restores hp by column 1 and type 1 restores mp by column 4. Any other type has no
    * effect, and the caller still clears the bag slot.
    */
   public void useItem(int itemId) {
      switch (shopPrices[itemId][0]) {
         case 0:
            addHp(shopPrices[itemId][1]);
            break;
         case 1:
            addMp(shopPrices[itemId][4]);
            break;
         default:
            break;
      }
   }

   /**
    * Clamps to the range 0 to maxHp, so negative amounts work as damage; addMp and addEnergy
    * follow the same rule.
    */
   public void addHp(int amount) {
      player.hp += amount;
      if (player.hp > player.maxHp) {
         player.hp = player.maxHp;
      } else if (player.hp < 0) {
         player.hp = 0;
      }
   }

   public void addMp(int amount) {
      player.mp += amount;
      if (player.mp > player.maxMp) {
         player.mp = player.maxMp;
      } else if (player.mp < 0) {
         player.mp = 0;
      }
   }

   public void addEnergy(int amount) {
      player.energy += amount;
      if (player.energy > player.maxEnergy) {
         player.energy = player.maxEnergy;
      } else if (player.energy < 0) {
         player.energy = 0;
      }
   }

   /**
    * Returns false when every slot is taken. addEquip below gives no such signal, and the id is
    * simply not stored.
    */
   public boolean addItem(byte itemId) {
      for (int i = 0; i < itemBag.length; i++) {
         if (itemBag[i] == 0) {
            itemBag[i] = itemId;
            return true;
         }
      }
      return false;
   }

   public void addEquip(byte equipId) {
      for (int i = 0; i < equipBag.length; i++) {
         if (equipBag[i] == 0) {
            equipBag[i] = equipId;
            break;
         }
      }
   }

   /**
    * Up to level 10 the result is (level + 1) * 20, so level 3 gives 80. Above that it grows from
    * the current player.expNeeded. Level 15 with 300 needed gives 300 + 300 * 5 / 40 = 337. From
    * level 100 on the value stays the same.
    */
   public int expForLevel(int level) {
      if (level <= 10) {
         return (level + 1) * 20;
      }
      if (level < 20) {
         return player.expNeeded + player.expNeeded * (20 - level) / 40;
      }
      if (level < 30) {
         return player.expNeeded + player.expNeeded * (30 - level) / 50;
      }
      if (level < 40) {
         return player.expNeeded + player.expNeeded * (40 - level) / 60;
      }
      if (level < 50) {
         return player.expNeeded + player.expNeeded * (50 - level) / 70;
      }
      if (level < 60) {
         return player.expNeeded + player.expNeeded * (60 - level) / 80;
      }
      if (level < 70) {
         return player.expNeeded + player.expNeeded * (70 - level) / 90;
      }
      if (level < 80) {
         return player.expNeeded + player.expNeeded * (80 - level) / 100;
      }
      if (level < 90) {
         return player.expNeeded + player.expNeeded * (90 - level) / 110;
      }
      if (level < 100) {
         return player.expNeeded + player.expNeeded * (100 - level) / 120;
      }
      return player.expNeeded;
   }

   public boolean levelUp(int level) {
      if (player.exp < player.expNeeded) {
         return false;
      }
      // The next threshold is computed from the level before it is incremented, and it reads the
      // old expNeeded inside expForLevel.
      player.expNeeded = expForLevel(player.level);
      player.level++;
      skillPoints += 2;
      // equipment bonuses are taken off while the base stats grow and capped
      byte[] worn = new byte[4];
      for (int i = 0; i < 4; i++) {
         worn[i] = equipped[i];
         if (equipped[i] > 0) {
            applyEquipStats(equipped[i] - 1, -1);
         }
      }
      if (level <= 100) {
         player.maxHp += 2;
         player.attack++;
         player.defense++;
         // Caps apply to base stats only. For example, a base maxHp of 199 rises to 201 and is
         // clamped to 200, and hp is then refilled to that value.
         if (player.maxHp > 200) {
            player.maxHp = 200;
         }
         if (player.attack > 150) {
            player.attack = 150;
         }
         if (player.defense > 100) {
            player.defense = 100;
         }
         player.hp = player.maxHp;
      }
      for (int i = 0; i < 4; i++) {
         if (worn[i] > 0) {
            applyEquipStats(worn[i] - 1, 1);
         }
      }
      return true;
   }

   public void startLightning() {
      lightningActive = true;
      // Picks one of the three bolt paths. The offsets cancel the current camera, so the bolt
      // starts at its listed screen position and then stays fixed to that world spot as the camera
      // moves.
      lightningPattern = Math.abs(random.nextInt()) % 3;
      lightningOffsetX = -cameraX;
      lightningOffsetY = -cameraY;
      lightningStep = 0;
      lightningImages = new Image[2];
      lightningImages[0] = loadImage("/mg70.png");
      lightningImages[1] = loadImage("/mg71.png");
   }

   public void drawLightning() {
      if (lightningActive) {
         if (lightningStep >= BOLT_X[lightningPattern].length) {
            endLightning();
         } else {
            for (int i = 0; i < 20; i++) {
               // The spark image is a two-frame strip. The clip shows half its width, and on odd
               // flashFrame values the image is shifted left by half its width, so the frames
               // alternate. Anchor 20 is TOP | LEFT.
               int sparkX = (random.nextInt() >>> 1) % screenWidth;
               int sparkY = (random.nextInt() >>> 1) % screenHeight;
               graphics.setClip(sparkX, sparkY, lightningImages[1].getWidth() / 2, lightningImages[1].getHeight());
               graphics.drawImage(lightningImages[1], sparkX - flashFrame % 2 * lightningImages[1].getWidth() / 2, sparkY, Graphics.TOP | Graphics.LEFT);
            }
            flashFrame++;
            // Draws from the last point back to index length - 1 - lightningStep, and that
            // furthest point gets image 0. For path 0 at step 3, points 7 to 4 are drawn and point
            // 4 uses image 0.
            for (int i = BOLT_X[lightningPattern].length - 1; i >= BOLT_X[lightningPattern].length - 1 - lightningStep; i--) {
               int imageIndex;
               if (i == BOLT_X[lightningPattern].length - 1 - lightningStep) {
                  imageIndex = 0;
               } else {
                  imageIndex = 1;
               }
               graphics.setClip(lightningOffsetX + cameraX + BOLT_X[lightningPattern][i],
                     lightningOffsetY + cameraY + BOLT_Y[lightningPattern][i], lightningImages[imageIndex].getWidth(),
                     lightningImages[imageIndex].getHeight());
               graphics.drawImage(lightningImages[imageIndex], lightningOffsetX + cameraX + BOLT_X[lightningPattern][i],
                     lightningOffsetY + cameraY + BOLT_Y[lightningPattern][i], Graphics.TOP | Graphics.LEFT);
            }
            // The bolt grows one point every other frame. Once lightningStep reaches the path
            // length, the next call ends the effect.
            if (animFrame % 2 == 0) {
               lightningStep++;
            }
         }
      }
   }

   public void endLightning() {
      lightningActive = false;
      lightningImages = null;
      System.gc();
      // Every live non-ally actor that isOnScreen reports loses 200 hp. No floor is applied here.
      for (int i = 0; i < unitCount; i++) {
         if (!actors[i].isAlly && isOnScreen(actors[i])) {
            actors[i].hp -= 200;
         }
      }
   }

   public void startDoctorHeal() {
      inputLocked = true;
      healActive = true;
      healPhase = 0;
      healRingSize = 0;
      letterboxHeight = 0;
      healImages = new Image[2];
      healImages[0] = loadImage("/doc0.png");
      healImages[1] = loadImage("/doc1.png");
   }

   public void drawDoctorHeal() {
      if (healActive) {
         // The clip is reset to the full screen because other draws, such as the lightning, leave
         // a narrow clip behind.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (healPhase == 0) {
            letterboxHeight += letterboxStep;
            if (letterboxHeight >= 40) {
               healPhase = 1;
            }
         } else {
            graphics.setColor(16777215);
            if (healPhase == 1) {
               // The check runs before growth, so with screenHeight 208 the ring is drawn at sizes
               // 20 to 120 over six frames and the seventh frame switches to phase 2.
               if (healRingSize >= screenHeight / 2) {
                  healPhase = 2;
               } else {
                  healRingSize += healRingGrowth;
                  graphics.drawArc(player.x + cameraX + player.width / 2 - healRingSize / 2,
                        player.y + cameraY + player.height / 2 - healRingSize / 2, healRingSize, healRingSize, 0, 360);
               }
            } else if (healPhase >= 2 && healPhase < 20) {
               healPhase++;
               if (healPhase % 2 == 0) {
                  graphics.fillArc(player.x + cameraX - 10, player.y + cameraY - 10, tileWidth + 20, tileHeight + 20, 0, 360);
               }
               for (int i = 0; i < 4; i++) {
                  addEffect(new Effect(healImages[0], player.x + player.width / 2 + random.nextInt() % (player.width / 2 + 5),
                        player.y + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.team, (byte) 1));
                  addEffect(new Effect(healImages[1], player.x + player.width / 2 + random.nextInt() % (player.width / 2 + 5),
                        player.y + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.team, (byte) 1));
               }
            } else if (healPhase >= 20) {
               finishDoctorHeal();
            }
         }
      }
   }

   /**
    * Restores the player form with changeType(playerForm, previousForm), then heals a fixed 40 hp and spends 30
    * mp, with mp clamped at 0. The message reads hp after the heal, so it shows the clamped value.
    */
   public void finishDoctorHeal() {
      healActive = false;
      healImages = null;
      System.gc();
      inputLocked = false;
      int healAmount = 40;
      changeType(playerForm, previousForm);
      addHp(healAmount);
      addMp(-30);
      showMessage(new StringBuffer().append("\u5f97\u5230\u91ab\u751f\u7f85\u5091\u7684\u9b54\u6cd5\u6062\u5fa9\uff0c")
            .append(player.name).append("\u589e\u52a0\u751f\u547d:").append(healAmount).append("\uff0c")
            .append("\u7576\u524d\u751f\u547d:").append(player.hp).append("/").append(player.maxHp).toString());
   }
/*
 * A full-screen game canvas that keeps the shared game state in static fields and runs its own
 * loop on a thread started at the end of the constructor. Alongside its text tables and state
 * fields, it draws a black band at the bottom edge for screen transitions and a timed hit effect
 * around the player. It also remaps key codes, plays background MIDI music with an on/off flag
 * kept in a record store, and loads sprite bytes and key/value text from resource packs.
 * Transitions and the hit effect advance one step per call, so while they are active the loop must
 * call updateTransition or drawHitEffect once per frame, with graphics already assigned.
 */


/*
 * Implements Runnable so it can hand itself to the Thread built in the constructor; since almost
 * all game state is static, a second instance would clear and overwrite what the first one set.
 */
    public static final String[] skipHintTexts =
    {
        "\u6309\u52d5",
        "\u9375\u8df3\u904e\u52d5\u756b"
    };
    /**
     * Sound switch: 0 makes playMusic and stopMusic return at once, any other value allows
     * playback; it is stored as a single byte in the "SND" record store.
     */
    public static byte soundFlag = 1;
    private boolean isActive = true;
    public int[] textLineOffsets;
    public static int scrollPosition = 0;
    public static int scrollMax = 0;
    /**
     * Three rows of points paired element by element with pathPointsY, so row i of both arrays
     * must have the same length (8, 11 and 10 points).
     */
    public static int[][] pathPointsX =
    {
        {21, 40, 58, 89, 110, 126, 147, 167},
        {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
        {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}
    };
    public static int[][] pathPointsY =
    {
        {97, 107, 113, 104, 117, 108, 97, 113},
        {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31},
        {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}
    };
    public boolean pathStarted = false;
    public Image[] pathImages;
    public int pathIndex;
    public int pathFrame = 0;
    public int pathX;
    public int pathY;
    public int pathTimer;
    public boolean dialogVisible = false;
    public Image[] dialogImages;
    public int dialogFrame;
    public int dialogSpeed = 5;
    public int dialogTimer;
    public int dialogX;
    public int dialogY;
    public boolean dialogWaiting;
    public int selectIndex;
    public int visibleRows = 5;
    public int pageIndex = 1;
    public boolean menuOpen;
    public int menuScroll = 0;
    public int menuCount;
    public int menuTop;
    /**
     * Parallel to itemRowY; both hold eight entries.
     */
    public int[] itemPrices = {50, 50, 50, 100, 100, 100, 100, 100};
    public int[] itemRowY = {145, 122, 99, 145, 122, 99, 76, 53};
    public int shopScroll = 0;
    public int statusTimer;
    public int statusX;
    public int statusY;
    public int effectCounter = 0;
    public int shakeTimer;
    public boolean shaking;
    public int shakeOffset;
    public boolean flashOn;
    public int flashTimer;
    public boolean blinkOn;
    public int blinkTimer;
    public boolean hintOn;
    public int hintTimer;
    public byte hintType = 0;
    public int[] hintValues = new int[8];
    public int hintIndex = 0;
    /**
     * Parallel to faceImagePaths: index i of one matches index i of the other across all seven
     * entries.
     */
    public static final String[] speakerNames =
    {
        "\u5e15\u7d22", "\u897f\u5854", "\u91ab\u751f", "\u58eb\u5175",
        "\u9f8d\u65cf\u570b\u738b", "\u4eba\u985e\u570b\u738b", "\u5df4\u59c6"
    };
    public static final String[] faceImagePaths =
    {
        "/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace",
        "/peoKingFace", "/baMuFace"
    };
    public String[] talkLines;
    public boolean talking;
    public boolean talkWaiting;
    public boolean talkEnded;
    public int talkSpeaker;
    public int talkLineIndex;
    public int talkCharIndex;
    public int talkLineCount;
    public int talkFaceIndex = -1;
    public int talkScroll = 0;
    public int talkX;
    public int talkY;
    public boolean messagePending;
    public String messageTitle = "";
    public String messageExtra = "";
    public long startTime;
    public int fadeOffset;
    public int fadeStep;
    public int fadeTarget;
    public int fadeColor;
    public boolean fadeDone;
    public int effectTimer;
    public static Image[] hitImages;
    public static Image[] hitNumImages;
    public static boolean hitEffectFirst;
    public boolean paused;
    public int pauseTimer;
    public int pauseIndex;
    public int dialogType;
    public static final String[] chargeTexts =
    {
        "\u5de6\u8edf\u9375\u78ba\u5b9a", "\u53f3\u8edf\u9375\u53d6\u6d88",
        "\u672c\u64cd\u4f5c\u6536\u8cbb\u5169\u5143", "\u8acb\u652f\u6301\u6b63\u7248\u8b1d\u8b1d"
    };
    public static final String[] reviveTexts =
    {
        "\u4e3b\u89d2\u6b7b\u4ea1\uff01", "\u662f\u5426\u9700\u8981\u5fa9\u6d3b?",
        "\u5de6\u8edf\u9375\u78ba\u5b9a", "\u53f3\u8edf\u9375\u53d6\u6d88",
        "\u672c\u64cd\u4f5c\u6536\u8cbb\u5169\u5143", "\u8acb\u652f\u6301\u6b63\u7248\u8b1d\u8b1d\uff01"
    };
    public static final String[] softKeyLabels =
    {
        "\u64cd\u4f5c", "\u53d6\u6d88"
    };
    public Image softKeyImage;
    public byte chosenItem = -1;
    public byte chosenEquip = -1;
    public byte rowHeight = 27;
    public boolean itemChanged = false;
    public int listCursor;
    public int listScroll;
    public int listPick;
    public byte itemState = 0;

    public GameCanvas()
    {
        setFullScreenMode(true);
        // Since 320 matches no case in the switch below, deviceType keeps its current value (0
        // on a first run) and screenHeight stays 320.
        screenWidth = 240;
        screenHeight = 320;

        // adapt the layout to the known smaller screen heights
        switch (screenHeight)
        {
            case 182:
                deviceType = 1;
                screenHeight = 204;
                break;
            case 144:
                deviceType = 0;
                screenHeight = 208;
                break;
            case 220:
                deviceType = 2;
                screenHeight = 220;
                break;
        }
        // The switch above only ever assigns 0, 1 or 2; rate 3 builds the shorter menus and rate 1
        // replaces the first help text entry.
        if (deviceType == 3)
        {
            menuItems = new String[]
            {
                "\u65b0\u7684\u958b\u59cb", "\u820a\u7684\u56de\u61b6", "\u904a\u6232\u5e6b\u52a9",
                "\u95dc\u65bc\u904a\u6232", "\u9000\u51fa\u904a\u6232"
            };
            pauseMenuItems = new String[]
            {
                "\u8fd4\u56de\u904a\u6232", "\u4fdd\u5b58\u904a\u6232", "\u9000\u51fa\u904a\u6232"
            };
        }
        else if (deviceType == 1)
        {
            helpText[0] =
                    "\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u8207\u9f8d\u65cf\u672c\u5df2\u548c\u5e73\u5171\u8655\u5e7e\u500b\u4e16\u7d00\uff0c\u4e00\u6b21\u4eba\u9f8d\u6b61\u6176\u7684\u5bb4\u6703\u4e0a\u9f8d\u738b\u88ab\u5bb3\uff0c\u4eba\u985e\u570b\u738b\u88ab\u8aa3\u9677\u70ba\u5147\u624b\uff0c\u9f8d\u65cf\u5df4\u59c6\u6c7a\u5b9a\u6d88\u6ec5\u4eba\u985e\uff0c\u4e3b\u89d2\u9f8d\u6230\u58eb\u5e15\u7d22\u89ba\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u70ba\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u985e\u4e00\u908a......\n" +
                    "\u6309\u9375\u5e6b\u52a9\uff1a\n\u65b9\u5411\u9375\u53ca2\u30014\u30016\u30018\u9375: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8edf\u9375\uff1a\u904a\u6232\u83dc\u55ae\u3001\u78ba\u5b9a\n\u53f3\u8edf\u9375\uff1a\u7cfb\u7d71\u529f\u80fd\u8868\u3001\u53d6\u6d88\nOk\u548c5\u9375\uff1a\u780d\u6bba\n0\u9375\uff1a\u8b8a\u8eab\u5e15\u7d22\n1\u9375\uff1a\u8b8a\u8eab\u897f\u5854\n3\u9375\uff1a\u8b8a\u8eab\u7f85\u5091\n*\u9375\u5207\u63db\u9b54\u6cd5\n#\u9375\u4f7f\u7528\u9b54\u6cd5\n\u6c23\u69fd\u6eff\u5f8c\uff0c\u55ae\u64ca7\u9375\uff0c\u5fc5\u6bba\n";
        }
        // Fresh zeroed buffers on every construction: 4 worn-equipment slots, 36 equipBag and 36
        // itemBag slots, and 12 skillFlags bytes.
        equipped = new byte[4];
        equipBag = new byte[36];
        itemBag = new byte[36];
        skillFlags = new byte[12];
        // Null if the logo cannot be loaded, because loadImage swallows the failure.
        logoImg = loadImage("/logo.png");
        screenState = 1;
        // actors and effects are static, so clearing them here drops anything a previous instance
        // left behind.
        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = null;
        }
        paintInterval = 20L;
        // Started last so every field above is in place before run executes on the new thread.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Mode 0 starts with no band and grows it by 4 pixels per updateTransition call; mode 2 starts
     * at the full 30 pixels and shrinks it by 4. Any other mode keeps the previous offset and
     * step, and currentMode 4 marks the transition as running.
     */
    public void startTransition(int targetMode)
    {
        isTransitioning = true;
        pendingState = targetMode;
        if (targetMode == 0)
        {
            fadeOffset = 0;
            fadeStep = 4;
        }
        else if (targetMode == 2)
        {
            fadeOffset = 30;
            fadeStep = -4;
        }
        currentMode = 4;
    }

    public void updateTransition()
    {
        // Mode 0 goes 0, 4, ..., 28, then 32 exceeds 30, so on the eighth call the offset is
        // clamped to 30, pendingState becomes 1 and currentMode 3. Mode 2 goes 30, 26, ..., 2,
        // then -2 on the eighth call ends the transition. In state 1 nothing changes and the full
        // band keeps being drawn.
        switch (pendingState)
        {
            case 0:
                fadeOffset += fadeStep;
                if (fadeOffset > 30)
                {
                    fadeOffset = 30;
                    pendingState = 1;
                    currentMode = 3;
                }
                break;
            case 2:
                fadeOffset += fadeStep;
                if (fadeOffset < 0)
                {
                    currentMode = 3;
                    isTransitioning = false;
                }
                break;
        }

        // The clip is reset to the whole screen because earlier drawing may have narrowed it; the
        // band covers the bottom fadeOffset rows.
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
    }

    /**
     * Sets isFlipped and zeroes effectTimer so drawHitEffect starts from its first phase. Index 0
     * allocates one hit image and index 1 two, and both allocate five digit images, loaded from
     * "/hitN.png" and "/hitNumN.png". Any load failure is swallowed, leaving later entries null.
     */
    public void loadHitEffect(int index)
    {
        isFlipped = true;
        hitEffectKind = index;
        effectTimer = 0;
        if (index == 0)
        {
            hitEffectFirst = true;
            hitImages = new Image[1];
            hitNumImages = new Image[5];
        }
        else if (index == 1)
        {
            hitImages = new Image[2];
            hitNumImages = new Image[5];
        }
        // With any other index the arrays from a previous call are reloaded, or a null array
        // throws and the catch absorbs it.
        try
        {
            for (int i = 0; i < hitImages.length; i++)
            {
                hitImages[i] = Image.createImage("/hit" + i + ".png");
            }
            for (int i = 0; i < hitNumImages.length; i++)
            {
                hitNumImages[i] = Image.createImage("/hitNum" + i + ".png");
            }
        }
        catch (Exception e)
        {
        }
    }

    public void drawHitEffect()
    {
        // Only hitEffectKind 1 draws, and it needs both hit images that loadHitEffect(1) loads;
        // effectTimer still advances in every mode.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (hitEffectKind)
        {
            case 1:
                int playerX = cameraX + player.x;
                int playerY = cameraY + player.y;
                int width = hitImages[0].getWidth();
                int height = hitImages[0].getHeight();
                int digitWidth = 6;
                int digitHeight = 10;
                int stripStep = 29;

                // effectTimer / 2 % 10 repeats every 20 calls. Values 3 to 9 (calls 6 to 19 of
                // each cycle) draw four hit images around the player, with digit images 3, 0, 2
                // and 1 centred in a 6 by 10 window. For a 20 by 14 hit image the digit sits 7
                // pixels right of and 2 pixels below the image's corner.
                if ((effectTimer / 2 % 10) >= 3)
                {
                    int x2 = playerX + player.width;
                    int y2 = playerY + 10;
                    // Each draw sets its own clip first so only that window is painted; 0x14 is
                    // TOP | LEFT anchoring.
                    graphics.setClip(x2, y2, width, height);
                    graphics.drawImage(hitImages[0], x2, y2, Graphics.TOP | Graphics.LEFT);
                    int x3 = playerX + player.width + (width - digitWidth) / 2;
                    int y3 = playerY + 10 + (height - digitHeight) / 2;
                    graphics.setClip(x3, y3, digitWidth, digitHeight);
                    graphics.drawImage(hitNumImages[3], x3, y3, Graphics.TOP | Graphics.LEFT);
                    int x4 = playerX - hitImages[0].getWidth() + 5;
                    int y4 = playerY - 10;
                    graphics.setClip(x4, y4, width, height);
                    graphics.drawImage(hitImages[0], x4, y4, Graphics.TOP | Graphics.LEFT);
                    int x5 = playerX - hitImages[0].getWidth() + (width - digitWidth) / 2 + 5;
                    int y5 = playerY - 10 + (height - digitHeight) / 2;
                    graphics.setClip(x5, y5, digitWidth, digitHeight);
                    graphics.drawImage(hitNumImages[0], x5, y5, Graphics.TOP | Graphics.LEFT);
                    int x6 = playerX + 15;
                    int y6 = playerY - height + 3;
                    graphics.setClip(x6, y6, width, height);
                    graphics.drawImage(hitImages[0], x6, y6, Graphics.TOP | Graphics.LEFT);
                    int x7 = playerX + 15 + (width - digitWidth) / 2;
                    int y7 = playerY - height + (height - digitHeight) / 2 + 3;
                    graphics.setClip(x7, y7, digitWidth, digitHeight);
                    graphics.drawImage(hitNumImages[2], x7, y7, Graphics.TOP | Graphics.LEFT);
                    int x8 = playerX - width + 14;
                    int y8 = playerY + player.height / 2;
                    graphics.setClip(x8, y8, width, height);
                    graphics.drawImage(hitImages[0], x8, y8, Graphics.TOP | Graphics.LEFT);
                    int x9 = playerX - width + (width - digitWidth) / 2 + 14;
                    int y9 = playerY + player.height / 2 + (height - digitHeight) / 2;
                    graphics.setClip(x9, y9, digitWidth, digitHeight);
                    graphics.drawImage(hitNumImages[1], x9, y9, Graphics.TOP | Graphics.LEFT);
                }
                // Calls 10 to 19 of each cycle add a second layer. Each clip window the size of
                // hitImages[0] shows hitImages[1] shifted left by 0, 1, 2 or 3 times stripStep, so each
                // window shows a different 29-pixel step of that image.
                if ((effectTimer / 2 % 10) >= 5)
                {
                    int x2 = playerX + player.width + hitImages[0].getWidth();
                    int y2 = playerY + 20;
                    graphics.setClip(x2, y2, width, height);
                    graphics.drawImage(hitImages[1], x2 - stripStep * 3, y2, Graphics.TOP | Graphics.LEFT);
                    int x3 = playerX - hitImages[0].getWidth() - stripStep + 7;
                    int y3 = playerY - 25;
                    graphics.setClip(x3, y3, width, height);
                    graphics.drawImage(hitImages[1], x3, y3, Graphics.TOP | Graphics.LEFT);
                    int x4 = playerX + 30;
                    int y4 = playerY - height - digitHeight - 5;
                    graphics.setClip(x4, y4, width, height);
                    graphics.drawImage(hitImages[1], x4 - stripStep, y4, Graphics.TOP | Graphics.LEFT);
                    int x5 = playerX - width - 2;
                    int y5 = playerY + player.height / 2 + height - 2;
                    graphics.setClip(x5, y5, width, height);
                    graphics.drawImage(hitImages[1], x5 - stripStep * 2, y5, Graphics.TOP | Graphics.LEFT);
                }
                // Once effectTimer passes 50, about two and a half cycles, the effect stops; the
                // increment below still runs on that call.
                if (effectTimer > 50)
                {
                    stopHitEffect();
                }
                break;
            default:
                break;
        }
        effectTimer++;
    }

    /**
     * Clears isFlipped and drops the hit image array so its images can be collected; the digit
     * images stay referenced until the next loadHitEffect replaces them.
     */
    public void stopHitEffect()
    {
        isFlipped = false;
        hitImages = null;
        System.gc();
    }

    protected void showNotify()
    {
        // Music resumes only once screenState is 2 or more and never when deviceType is 3.
        if ((screenState >= 2) && (deviceType != 3))
        {
            playMusic();
        }
        frameReady = 1;
    }

    protected void hideNotify()
    {
        if ((screenState >= 2) && (deviceType != 3))
        {
            stopMusic();
        }
        frameReady = 1;
        // Sends a release for keyCode so a key still down when the canvas is hidden does not
        // stay pressed.
        keyReleased(keyCode);
    }

    /**
     * In deviceType 1 the code is made positive and looked up in keyCodeSrc, so 6 or -6 becomes
     * -2 and 20 becomes -5; an unmatched code comes back as its positive value. Otherwise -11
     * returns -7 and every other code passes through unchanged.
     */
    public static int mapKey(int keyCode)
    {
        if (deviceType == 1)
        {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < keyCodeSrc.length; i++)
            {
                if (keyCode == keyCodeSrc[i])
                {
                    return keyCodeMap[i];
                }
            }
        }
        if (keyCode == -11)
        {
            return -7;
        }
        return keyCode;
    }

    public void loadMusic()
    {
        try
        {
            // "0".getClass() is String, so the MIDI file is read from the root of the
            // application's resources. A loop count of -1 repeats it without end, and realize then
            // prefetch prepare it so start can play quickly. If any step fails, bgmPlayer may be
            // null or not prefetched, with no error shown.
            bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.prefetch();
        }
        catch (Exception e)
        {
        }
    }

    public void playMusic()
    {
        // Returns while sound is off; any exception from start, including a null player, is
        // swallowed.
        if (soundFlag == 0)
        {
            return;
        }
        try
        {
            bgmPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    public void stopMusic()
    {
        if (soundFlag == 0)
        {
            return;
        }
        try
        {
            // Stopping leaves the player loaded, so playMusic can start it again without reloading
            // the file.
            bgmPlayer.stop();
            bgmPlayer.realize();
        }
        catch (Exception e)
        {
        }
    }

    public void releaseMusic()
    {
        if (bgmPlayer != null)
        {
            try
            {
                // Stop runs only on a playing player before its
                // resources are released and it is closed.
                if (bgmPlayer.getState() == Player.STARTED)
                {
                    bgmPlayer.stop();
                }
            }
            catch (Exception e)
            {
            }
            bgmPlayer.deallocate();
            bgmPlayer.close();
            // After this, playMusic and stopMusic fail inside their try blocks and do nothing
            // until loadMusic runs again.
            bgmPlayer = null;
        }
    }

    public void toggleSound()
    {
        // Order matters: the flag becomes 1 before playMusic, and stopMusic runs before the flag
        // becomes 0, because both return at once while the flag is 0. The new value is kept in
        // the "SND" store.
        if (soundFlag == 0)
        {
            soundFlag = 1;
            playMusic();
        }
        else
        {
            stopMusic();
            soundFlag = 0;
        }
        saveSoundSetting();
    }

    public void loadSoundSetting()
    {
        // Defaults to on, which stays if the store cannot be opened or read; the setting is the
        // first byte of record 1, and any nonzero byte counts as on.
        soundFlag = 1;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            if (recordStore.getNumRecords() > 0)
            {
                soundFlag = recordStore.getRecord(1)[0];
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public void saveSoundSetting()
    {
        byte[] buffer = new byte[1];
        buffer[0] = soundFlag;
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            // The store keeps a single record: it is overwritten in place when present, and
            // otherwise added, which gives it id 1 in a newly created store.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                recordStore.addRecord(buffer, 0, buffer.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public void loadSprites()
    {
        // currentScene must be non-null here, unlike in loadPairs, which checks it.
        spriteData = currentScene.readBytes("/spr.spr");
        // The first two bytes form a big-endian count, e.g. 0x01 0x2C gives 256 + 44 = 300. Only
        // the second byte is masked, so a first byte of 0x80 or above makes the count negative and
        // the array allocation throws.
        int count = (spriteData[0] << 8) | spriteData[1] & 0xff;
        unitNames = new String[count];
        unitSprites = new String[count];
        // unitNames[i] and unitSprites[i] come from the same pair in "/spr.sps".
        loadPairs("/spr.sps", count, unitNames, unitSprites);
    }

    // splits "key|value|key|value|..." text into the two arrays
    private void loadPairs(String path, int count, String[] keys, String[] values)
    {
        // The currentScene pack is tried first, and coPack is used when currentScene is null or returns null for
        // the path; text must end up non-null or the loop below throws.
        String text = null;
        if (currentScene != null)
        {
            text = currentScene.readText(path);
        }
        if (text == null)
        {
            text = coPack.readText(path);
        }
        int fieldIndex = 0;
        char separator = '|';
        int start = 0;
        // Every '|' ends a field: even field numbers go to keys and odd ones to values, both at
        // index field / 2. For "a|b|c|d|" this gives keys a, c and values b, d. Text after the
        // last '|' is dropped, empty fields become empty strings, and more than count pairs
        // overruns the arrays.
        for (int pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) != separator)
            {
                continue;
            }
            if (fieldIndex % 2 == 0)
            {
                keys[fieldIndex / 2] = new String(text.substring(start, pos));
            }
            else
            {
                values[fieldIndex / 2] = new String(text.substring(start, pos));
            }
            fieldIndex++;
            start = pos + 1;
        }
    }

    /**
     * Returns null instead of throwing when the image is missing or unreadable, so callers must
     * check the result.
     */
    public Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception exception)
        {
            System.out.println("Not find Image " + path);
            return null;
        }
    }
/*
 * Keeps the state of a tile-map game screen and the helpers that move its units, scroll its view
 * and draw its bordered boxes. A unit's next step is first tested by canMove, which checks points
 * of its collision box against the tile and collision grids and against nearby units, and
 * advanceUnit then applies the same step. The camera offsets stay between zero and the negative
 * map overhang, and isOnScreen and resetView both depend on that range. Loading runs from
 * startLevel (screenState 9, ready false) to finishLoading (screenState 6, ready true). The static
 * graphics field must be set before drawFrame or drawPanel is called.
 */


  /**
   * Indexed [column][row]; a tile counts as walkable only when its value is above zero.
   */
  public byte[][] mapTiles;
  /**
   * Same [column][row] layout as mapTiles; negative values block a tile, and values above
   * maxObjects make finishLoading spawn units.
   */
  public byte[][] collisionMap;
  /**
   * Both offsets are kept in the range from the negative map overhang up to 0, so -cameraX and
   * -cameraY are the map coordinates of the top-left corner of the view.
   */
  public int cameraX;
  /**
   * Number of tile rows; mapColumns is used in the same checks as the number of tile columns.
   */
  public int mapRows;
  public boolean isGameOver;
  public boolean loadingSavedGame;

  // Checks the map tiles and the nearby units against the actor's next step.
  public boolean canMove(Actor actor) {
    this.collisionIndex = -1;
    this.blocked = false;
    this.touchedPlayer = false;
    int tileIndex = 0;
    int left = actor.x + actor.boxX;
    int top = actor.y + actor.boxY;
    int nextX = actor.x;
    int nextY = actor.y;
    switch (actor.facing) {
      case 1:
        top -= actor.speed;
        nextY -= actor.speed;
        break;
      case 2:
        top += actor.speed;
        nextY += actor.speed;
        break;
      case 3:
        left -= 2 * actor.speed;
        nextX -= 2 * actor.speed;
        break;
      case 4:
        left += 2 * actor.speed;
        nextX += 2 * actor.speed;
        break;
    }
    // Only the actor's outer rectangle is bounds-checked here; the box points tested below may
    // still fall outside, and isWalkable then reports them as blocked.
    if (nextX >= 0 && nextY >= 0 && nextX + actor.width < this.mapColumns * this.tileWidth &&
        nextY + actor.height < this.mapRows * this.tileHeight) {
      this.collisionIndex = tileIndex;
      // Nine probe points are tested: the four corners, the four edge midpoints and the centre of
      // the moved box. For example, with left 40, boxWidth 12 and tileWidth 16, the centre column
      // is (40+6)/16 = 2. The first blocked point sets blocked and ends the check.
      if (!isWalkable((left + actor.boxWidth / 2) / this.tileWidth, top / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth / 2) / this.tileWidth, (top + actor.boxHeight) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable(left / this.tileWidth, (top + actor.boxHeight / 2) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth) / this.tileWidth, (top + actor.boxHeight / 2) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable(left / this.tileWidth, top / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth) / this.tileWidth, top / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth) / this.tileWidth, (top + actor.boxHeight) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable(left / this.tileWidth, (top + actor.boxHeight) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth / 2) / this.tileWidth, (top + actor.boxHeight / 2) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      boolean clear = true;
      int index = 0;
      // Unit contact never stops the move: once the tiles are clear, the method returns true even
      // when an overlap was found, and only the type 16 case below returns false.
      while (index < unitCount) {
        if (!actors[index].removed && isOnScreen(actors[index]))
          if (Math.abs(actors[index].x - actor.x) / this.tileWidth < 2 &&
              Math.abs(actors[index].y - actor.y) / this.tileHeight < 2 &&
              actors[index].id != actor.id) {
            clear = true;
            // Five points of the moved box are tested against the other unit, and the first one it
            // contains marks the contact.
            if (actors[index].contains(left, top)) {
              clear = false;
            } else if (actors[index].contains(left + actor.boxWidth, top)) {
              clear = false;
            } else if (actors[index].contains(left, top + actor.boxHeight)) {
              clear = false;
            } else if (actors[index].contains(left + actor.boxWidth, top + actor.boxHeight)) {
              clear = false;
            } else if (actors[index].contains(left + actor.boxWidth / 2, top + actor.boxHeight / 2)) {
              clear = false;
            }
            if (!clear) {
              // When an actor of kind 1 touches a unit with positive power, that unit's id goes
              // into loopIndex. A type 16 unit pushes state 2, records its slot in hitIndex and
              // returns false. Any other unit has its script loaded, and the scan continues.
              if (actor.kind == 1 && actors[index].power > 0) {
                this.loopIndex = actors[index].id;
                if (actors[index].form == 16) {
                  pushState(2);
                  this.hitIndex = index;
                  this.loopIndex = -1;
                  return false;
                }
                loadScript(currentScene, actors[index].script);
              } else if (actor.kind != 1 && index == 0 && actor.power > 0) {
                this.touchedPlayer = true;
                this.loopIndex = actor.id;
              }
            }
          }
        index++;
      }
      return true;
    }
    // Leaving the map clears loopIndex only for the actor with id 0.
    if (actor.id == 0)
      this.loopIndex = -1;
    return false;
  }

  public void applyDirection(Actor actor, byte direction) {
    switch (direction) {
      case 1:
        actor.setDirection(1);
        break;
      case 2:
        actor.setDirection(2);
        break;
      case 3:
        actor.setDirection(3);
        break;
      case 4:
        actor.setDirection(4);
        break;
    }
  }

  /**
   * Nothing moves unless actor.moving is set. The horizontal step is twice the vertical one, which
   * keeps the unit in line with the probe used by canMove.
   */
  public void advanceUnit(Actor actor) {
    if (actor == null)
      return;
    if (actor.moving)
      switch (actor.facing) {
        case 1:
          actor.y -= actor.speed;
          break;
        case 2:
          actor.y += actor.speed;
          break;
        case 3:
          actor.x -= 2 * actor.speed;
          break;
        case 4:
          actor.x += 2 * actor.speed;
          break;
      }
  }

  /**
   * Out-of-range coordinates return false, so this also serves as the bounds check for every probe
   * in canMove.
   */
  public boolean isWalkable(int column, int row) {
    if (column >= 0 && column < this.mapColumns && row >= 0 && row < this.mapRows && this.mapTiles[column][row] > 0 &&
        this.collisionMap[column][row] >= 0)
      return true;
    return false;
  }

  /**
   * Compares the unit's map rectangle with the view rectangle that starts at (-cameraX, -cameraY).
   * For example, with cameraX -100 and screenWidth 176, a unit is visible when its right edge is
   * past 100 and its left edge is before 276.
   */
  public boolean isOnScreen(Actor actor) {
    if (actor.x + actor.width > -this.cameraX && actor.y + actor.height > -this.cameraY &&
        actor.x < -this.cameraX + screenWidth && actor.y < -this.cameraY + screenHeight)
      return true;
    return false;
  }

  // The view only scrolls once the player has reached the middle of the screen.
  public boolean canScroll(int direction) {
    // The player's screen position is used here, not its map position, so the test is about where
    // the player is drawn.
    int centerX = player.targetX + player.width / 2;
    int centerY = player.targetY + player.height / 2;
    int halfWidth = screenWidth / 2;
    int halfHeight = screenHeight / 2;
    if (direction == 3) {
      if (centerX < halfWidth)
        return false;
      return true;
    }
    if (direction == 4) {
      // Directions 3 and 4, and directions 1 and 2, use opposite tests against the centre line.
      // Any other direction value always allows scrolling.
      if (centerX > halfWidth)
        return false;
      return true;
    }
    if (direction == 1) {
      if (centerY < halfHeight)
        return false;
      return true;
    }
    if (direction == 2) {
      if (centerY > halfHeight)
        return false;
      return true;
    }
    return true;
  }

  public Actor findUnitById(int id) {
    if (id < 0)
      return null;
    for (int index = 0; index < unitCount; index++) {
      if (actors[index].id == id)
        return actors[index];
    }
    return null;
  }

  public Actor findUnitByName(String name) {
    if (name == null)
      return null;
    for (int index = 0; index < unitCount; index++) {
      if (actors[index].name.compareTo(name) == 0)
        return actors[index];
    }
    return null;
  }

  /**
   * Returns true when the camera moved and false when it was already at its limit. Horizontal
   * moves use 2*distance, matching the double horizontal speed of units.
   */
  public boolean scrollCamera(int direction, int distance) {
    switch (direction) {
      default:
        return true;
      case 1:
        // Simplifies to cameraY being above its lowest allowed value. For example, with
        // screenHeight 208 and a map 320 pixels tall, the floor is -112; cameraY -110 moved by 4
        // becomes -114 and is clamped to -112.
        if (this.cameraY - distance > screenHeight - this.mapRows * this.tileHeight - distance) {
          this.cameraY -= distance;
          if (this.cameraY < screenHeight - this.mapRows * this.tileHeight)
            this.cameraY = screenHeight - this.mapRows * this.tileHeight;
          return true;
        }
        return false;
      case 2:
        if (this.cameraY < 0) {
          this.cameraY += distance;
          if (this.cameraY > 0)
            this.cameraY = 0;
          return true;
        }
        return false;
      case 3:
        if (this.cameraX > screenWidth - this.mapColumns * this.tileWidth) {
          this.cameraX -= 2 * distance;
          if (this.cameraX < screenWidth - this.mapColumns * this.tileWidth)
            this.cameraX = screenWidth - this.mapColumns * this.tileWidth;
          return true;
        }
        return false;
      case 4:
        // Direction 4 leaves the switch and reaches the shared code below, which moves cameraX
        // back toward 0.
        break;
    }
    if (this.cameraX < 0) {
      this.cameraX += 2 * distance;
      if (this.cameraX > 0)
        this.cameraX = 0;
      return true;
    }
    return false;
  }

  private void scrollView(int direction) {
    // The camera moves only when the player is past the middle of the screen and the camera is not
    // at a map edge. Otherwise clampMove is called with the screen rectangle in place of the
    // camera move.
    if (canScroll(direction)) {
      if (scrollCamera(direction, player.speed)) {
        player.step(direction);
      } else {
        player.clampMove(direction, 0, 0, screenWidth, screenHeight);
      }
    } else {
      player.clampMove(direction, 0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * The camera and player are reset before stepping, so the result does not depend on the earlier
   * view. For example, with column 5, tileWidth 16 and speed 4, the first loop runs 10 times (8
   * pixels each) to cover 80 pixels. A player speed of 0 would keep these loops from ever ending.
   */
  public void resetView(int column, int row) {
    this.cameraY = 0;
    this.cameraX = 0;
    player.reset();
    int offset;
    for (offset = 0; offset < column * this.tileWidth; offset += 2 * player.speed)
      scrollView(3);
    for (offset = 0; offset < row * this.tileHeight; offset += player.speed)
      scrollView(1);
  }

  /**
   * Drops the units, effects, images and grids from this screen and then calls System.gc so the
   * memory can be reclaimed before the next level is loaded. The player reference is dropped only
   * when clearPlayer is true.
   */
  public void clearGame(boolean clearPlayer) {
    if (clearPlayer)
      player = null;
    int index;
    for (index = 0; index < unitCount; index++)
      actors[index] = null;
    for (index = 0; index < effectCount; index++)
      effects[index] = null;
    unitCount = 0;
    effectCount = 0;
    // The hit effect draws around the player, so it ends with the game.
    stopHitEffect();
    effectsImages = null;
    attackImage = null;
    bgImage2 = null;
    deadImage = null;
    numberImage = null;
    backgroundImages = null;
    this.tilesetName = null;
    listImages = null;
    this.backBuffer = null;
    hpBarImages = null;
    this.backgroundImage = null;
    portraitImage = null;
    roleStatusImage = null;
    roleMenuImages = null;
    daoImage = null;
    clearCache();
    this.collisionMap = null;
    this.mapTiles = null;
    coPack = null;
    System.gc();
  }

  /**
   * lastUnitId is incremented before each new unit and passed to the Actor constructor, so every unit
   * gets a different value there. The unit is centred on the tile corner; for example, column 3,
   * tileWidth 16 and width 20 give x = 48 - 10 = 38.
   */
  public Actor addUnit(int type, int direction, int column, int row, String script, String dialog) {
    this.lastUnitId++;
    Actor actor = new Actor(type, this.lastUnitId);
    actor.setDirection(direction);
    actor.x = column * this.tileWidth - actor.width / 2;
    actor.y = row * this.tileHeight - actor.height / 2;
    actor.script = script;
    actor.dialog = dialog;
    actors[unitCount] = actor;
    unitCount++;
    return actor;
  }

  public Actor addUnitSimple(int type, int direction, int x, int y, String visibleFlag) {
    this.lastUnitId++;
    Actor actor = new Actor(type, this.lastUnitId);
    actor.setDirection(direction);
    actor.x = x;
    actor.y = y;
    // Only the exact string "false" hides the unit; any other text leaves visible at the value
    // Actor sets.
    if (visibleFlag.compareTo("false") == 0)
      actor.visible = false;
    actor.script = "";
    actor.dialog = "";
    actors[unitCount] = actor;
    unitCount++;
    return actor;
  }

  /**
   * Must come before finishLoading. It sets spawnUnits to false, so finishLoading spawns tile
   * units only if something sets spawnUnits again between the two calls. The two images are loaded
   * only when they are missing.
   */
  public void startLevel(String message) {
    this.inputLocked = true;
    this.scriptedMove = false;
    this.spawnUnits = false;
    animFrame = 0;
    this.loadStep = 0;
    if (loadingBarImage == null)
      loadingBarImage = loadImage("/load.png");
    if (numberImage == null)
      numberImage = loadImage("/number.png");
    this.lastMessage = message;
    this.ready = false;
    screenState = 9;
  }

  public void finishLoading() {
    // Collision values above maxObjects mark units to spawn on that tile.
    if (this.spawnUnits)
      for (int column = 0; column < this.mapColumns; column++) {
        for (int row = 0; row < this.mapRows; row++) {
          if (this.collisionMap[column][row] > this.maxObjects)
            addUnit(this.collisionMap[column][row] - (this.maxObjects + 1), (random.nextInt() >>> 1) % 4 + 1, column, row, null, null);
        }
      }
    this.ready = true;
    loadingBarImage = null;
    numberImage = null;
    coPack = null;
    System.gc();
    // A pending position is applied only after the spawned units exist and the loading images are
    // released, and it is cleared so that later loads start at the origin.
    if (this.loadingSavedGame) {
      resetView(this.savedTileX, this.savedTileY);
      this.loadingSavedGame = false;
    }
    this.inputLocked = false;
    screenState = 6;
    System.out.println("loadFinish");
  }

  /**
   * images needs at least eight entries. Entries 0, 2, 5 and 7 are the corners, drawn last so that
   * they cover the overlap at the ends of the edges; entries 1 and 6 tile the top and bottom, and
   * entries 3 and 4 tile the left and right sides. All drawImage calls use anchor 20, which is
   * TOP|LEFT.
   */
  public final void drawFrame(Image[] images, int left, int top, int frameWidth, int frameHeight) {
    // The fill is clipped 2 pixels inside the frame, and the clip is then widened by 1 pixel on
    // each side for the border.
    graphics.setClip(left + 2, top + 2, frameWidth - 4, frameHeight - 4);
    graphics.setColor(4002306);
    graphics.fillRect(left, top, frameWidth, frameHeight);
    graphics.setClip(left - 1, top - 1, frameWidth + 2, frameHeight + 2);
    int width = images[0].getWidth();
    int height = images[0].getHeight();
    if (screenState != 8 && !this.messageVisible) {
      int piece;
      // The count rounds up by one piece: with frameWidth 100 and a width of 10, it is 80/10 + 1 =
      // 9 pieces from left+10 to left+90, and the last piece runs under the right corner.
      for (piece = 0; piece < (frameWidth - 2 * width) / width + 1; piece++) {
        graphics.drawImage(images[1], left + width + width * piece, top, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[6], left + width + width * piece, top + frameHeight - height, Graphics.TOP | Graphics.LEFT);
      }
      for (piece = 0; piece < (frameHeight - 2 * height) / height + 1; piece++) {
        graphics.drawImage(images[3], left, top + height + height * piece, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[4], left + frameWidth - width, top + height + height * piece, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Plain double line border instead of the tiled edges
      graphics.setColor(14399061);
      graphics.drawLine(left, top, left + frameWidth - 1, top);
      graphics.drawLine(left, top + frameHeight - 1, left + frameWidth - 1, top + frameHeight - 1);
      graphics.drawLine(left, top, left, top + frameHeight - 1);
      graphics.drawLine(left + frameWidth - 1, top, left + frameWidth - 1, top + frameHeight - 1);
      graphics.setColor(7162112);
      graphics.drawLine(left, top + 1, left + frameWidth - 1, top + 1);
      graphics.drawLine(left, top + frameHeight - 2, left + frameWidth - 1, top + frameHeight - 2);
      graphics.drawLine(left + 1, top, left + 1, top + frameHeight - 1);
      graphics.drawLine(left + frameWidth - 2, top, left + frameWidth - 2, top + frameHeight - 1);
    }
    graphics.drawImage(images[0], left, top, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[2], left + frameWidth - width, top, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[5], left, top + frameHeight - height, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[7], left + frameWidth - width, top + frameHeight - height, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Each piece is drawn from a larger image with a clip that shows only the wanted part. images[1]
   * is read as four horizontal strips, with the first shown along the top and the fourth along the
   * bottom, and as halves for the two sides. images[0] supplies the four corner quadrants.
   */
  public void drawPanel(Image[] images, int left, int top, int panelWidth, int panelHeight) {
    graphics.setColor(3211267);
    graphics.fillRect(left, top, panelWidth, panelHeight);
    int pieceWidth = images[1].getWidth();
    int pieceHeight = images[1].getHeight() / 4;
    int piece;
    for (piece = 0; piece < panelWidth / pieceWidth; piece++) {
      graphics.setClip(left + piece * pieceWidth, top, pieceWidth, pieceHeight);
      graphics.drawImage(images[1], left + piece * pieceWidth, top, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(left + piece * pieceWidth, top + panelHeight - pieceHeight, pieceWidth, pieceHeight);
      // The image is shifted up by three strip heights so that its fourth strip falls inside the
      // bottom clip.
      graphics.drawImage(images[1], left + piece * pieceWidth, top + panelHeight - pieceHeight - 3 * pieceHeight, Graphics.TOP | Graphics.LEFT);
    }
    pieceWidth = images[1].getWidth() / 2;
    pieceHeight = images[1].getHeight() / 2;
    for (piece = 0; piece < panelHeight / pieceHeight; piece++) {
      graphics.setClip(left, top + piece * pieceHeight, pieceWidth, pieceHeight);
      graphics.drawImage(images[1], left, top + piece * pieceHeight - pieceHeight / 2, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(left + panelWidth - pieceWidth, top + piece * pieceHeight, pieceWidth, pieceHeight);
      // Shifting the image left by one half-width puts its right half inside the right-hand clip.
      graphics.drawImage(images[1], left + panelWidth - pieceWidth - pieceWidth, top + piece * pieceHeight - pieceHeight / 2, Graphics.TOP | Graphics.LEFT);
    }
    pieceWidth = images[0].getWidth() / 2;
    pieceHeight = images[0].getHeight() / 2;
    graphics.setClip(left, top, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left, top, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(left + panelWidth - pieceWidth, top, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left + panelWidth - pieceWidth - pieceWidth, top, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(left, top + panelHeight - pieceHeight, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left, top + panelHeight - pieceHeight - pieceHeight, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(left + panelWidth - pieceWidth, top + panelHeight - pieceHeight, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left + panelWidth - pieceWidth - pieceWidth, top + panelHeight - pieceHeight - pieceHeight, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(left, top, images[2].getWidth() / 2, images[2].getHeight());
    graphics.drawImage(images[2], left, top, Graphics.TOP | Graphics.LEFT);
    // The right half of images[2] is placed against screenWidth, not panelWidth, so it lines up
    // with the screen edge.
    graphics.setClip(left + screenWidth - images[2].getWidth() / 2, top, images[2].getWidth() / 2, images[2].getHeight());
    graphics.drawImage(images[2], left + screenWidth - images[2].getWidth(), top, Graphics.TOP | Graphics.LEFT);
    // drawScreen is called last, with the panel rectangle, after the clip has been left on the
    // last images[2] piece.
    drawScreen(left, top, panelWidth, panelHeight);
  }
}
