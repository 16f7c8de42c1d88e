/*
 * Holds this canvas's user-facing text as static string tables: menus, shop and equipment labels,
 * item, equipment and skill names, and help and tip text. The arrays are read by index. Some
 * tables are parallel, so one index picks matching entries in each. The two instance fields are
 * the only per-canvas state.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
	public int keyPressedd;
	/**
	 * Starts true for every new canvas.
	 */
	public boolean running = true;

	public static final String missionTexts[] = { "任務一：找到山洞,躲避巴姆的追殺。", "任務二：找到巴姆，並摧毀巴姆的陰謀！" };
	public static final String controlOptions[] = { "按動", "鍵跳過動畫" };
	public static final String transformMessages[] = { "變成威猛的獨角龍! ", "變回到 ", "攻擊: ", " 防禦: " };
	public static final String characterNames[] = { "帕索", "西塔", "醫士羅傑" };
	public static final String helpText[] = {"\n\n故事背景：人族與龍族本已和平共處幾個世紀，一次人龍歡慶的宴會上龍王被害，人類國王被誣陷為兇手，龍族巴姆決定消滅人類，主角龍戰士帕索覺得事出有因，為了弄清事情真相，他站在了人類一邊......\n按鍵幫助：\n方向鍵及2、4、6、8鍵: 四方向行走\n左軟鍵：遊戲菜單、確定\n右軟鍵：系統功能表、取消\nOk和5鍵：砍殺\n0鍵：變身帕索\n1鍵：變身西塔\n3鍵：變身羅傑\n*鍵切換魔法\n#鍵使用魔法\n氣槽滿後，單擊7鍵，必殺\n",
			"\n開發(代理)廠商:\n範例軟體工作室\n客服電話:\n(02)12345678\n[星期一至星期五\nAM10:00至PM18:00]\n客服簡訊:\n0900000000\n(請概述一下您的問題)\n電腦攻略及官方網站:\nhttp://\nwww.game.example/\n" };
	/**
	 * Not final, so entries can be replaced at runtime. Entry 2 ends in a colon, leaving room for
	 * a value after it.
	 */
	public static String[] menuItems = { "新的開始", "舊的回憶", "聲音：", "遊戲幫助", "關於遊戲", "退出遊戲" };
	public static String noRecord = "沒有記錄";
	public static final String equipSlotNames[] = { "項鍊", "武器", "胸甲", "手指", "裝備" };
	public static final String shopNames[] = { "物品店鋪", "裝備店鋪" };
	public static final String buyOptions[] = { "買進", "取消" };
	public static final String sellOptions[] = { "賣出", "取消" };
	public static String[] mainMenuItems = { "返回遊戲", "聲音：", "保存遊戲", "隨身商店", "退出遊戲" };
	public static final String shopCategories[] = { "购买物品", "购买装备", "购买技能" };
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
	public static final String toggleLabels[] = { "關", "開" };
	public static final String levelUpMessages[] = { "下等級未達到，不可以升級", "可以升級" };
	public static final String[] skillInfoLabels = { "傷害：", "消耗魔法：", "最大等級：", "需要技能點：" };
	public static final String[] errorMessages = { "沒有足夠的技能點", "不可以升級！" };
	public static final String magicErrors[] = { "不能使用此法術！", "法力不夠！" };
	public static final String dragonHints[] = { "龍獸是不能得到", "羅傑的幫助的！" };
	public static final String[] detailLabels = { "屬性", "說明" };
	public static final String[] statLabels = { "生命", "力量", "防禦", "內力提升", "需要等級" };
	public static final String[] statLabels2 = { "血", "內力" };
	/**
	 * No initializer, so this stays null until assigned, and indexing it before then throws
	 * NullPointerException.
	 */
	public static String[] cmdLabels;
	public static String[] extraLabels;
	public static String[] tipMessages = { "遊戲提示，* 鍵: 切換魔法，# 鍵：使用當前選中魔法，5 鍵和OK鍵：攻擊敵人，7鍵：氣槽滿時可釋放必殺，0鍵：變身帕索、1鍵：變身西塔、3鍵：變身羅傑",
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
}
