/*
 * Holds the game's on-screen text as static string arrays whose only key is position. The
 * storyLines script embeds tokens such as #n, %0, %1, @00 and &72 in its text. Its $ marks split
 * the text into pieces of about ten characters, and each entry ends with *. Edits must keep these
 * tokens in place. Some storyLines entries are empty strings, which still take up their index.
 */
package runaway2;

public class GameText {

    /**
     * A one-element array; Java accepts the trailing comma.
     */
    static String[] missionBriefing =
      {"   任务简报   国际恐怖活动日趋激烈，美国航空公司的一架飞机在红海上空突然失事，机上200多名乘客和服务人员无一人生还，亨特被派往埃及调查此案件，配合亨特调查的是以色列摩萨德总部驻当地的间谍科恩。",
    };

    /**
     * Order is the index, so index 0 is 进入 and index 8 is 继续.
     */
    static String[] actionLabels =
       {"进入", "返回", "退出", "选择", "菜单", "物品", "使用", "重玩", "继续"};
    
    /**
     * Index 0 is the title 主菜单, so the selectable entries start at index 1.
     */
    static String[] mainMenuItems =
       {"主菜单", "新的游戏", "继续游戏", "音乐:", "任务简报", "游戏帮助", "关于游戏", "退出游戏"};
    
    /**
     * Index 0 is the help page and index 1 is the about page.
     */
    static String[] helpText =
       {"  游戏帮助  --------  国际恐怖活动日趋激烈，美国航空公司的一架飞机在红海上空突然失事，机上200多名乘客和服务人员无一人生还，亨特被派往埃及调查此案件。     --------方向键 控制方向5号键 射击开门2号键 向上移动8号键 向下移动4号键 向左移动6号键 向右移动  在石像前按方向键可将其推动,(注意：石像推入地面尖刺后无法再推出!)    --------客服电话:   010-00000000    客服信箱：   support@publisher.example",
        "   关于   星河传媒代理发行发行商网站：  http://publisher.example 客服电话：   010-00000000    版权说明:   ©2004 蓝海工作室 版权所有 游戏网站：   www.developer.example   ",
    };

	//各关卡的任务目标
    static String[] levelDescriptions =
      { "解决墓室中的机关找到出路，并且防止被敌人杀害。",
    		 "打通所有关卡，救出科恩。但要提防博物馆内的激光束。",
    		 "入口机关是六个火炬，点亮它们然后找到入口，与外部科恩取得联系，一举抓获所有恐怖分子。", };

	//剧情对话及提示脚本
    static String[] storyLines =
      {
    	"#1 %1 有你的加入实在太$ %1 好了。$ %0 我对当地的情况不$ %0 是十分的了解，还$ %0 需要你的多多协助。$ %1 这里的情况确实很$ %1 复杂，不过我已经$ %1 有了一些线索。$ %0 那太好了，我明天$ %0 就可以到开罗。$ %1 我们就约在郊外的$ %1 萨卡拉古墓见，到$ %1 时我再和你详谈。$ %0 好，我一定准时到。$ #5 $ 郊外萨卡拉古墓 $亨特如期到达古墓，$却不见科恩的踪影，$古墓却突然机关启动，$亨特陷入古墓并且遭$到了追杀。$*",
    	"推动石像到合适位置$以打开机关，如果石$像被卡住无法再推动，$使用物品栏中符咒，$石像将回到初始位置。$*",
    	"找到入口需要点燃六$个圆盘状的火炬，用$你拾取的六个引火物$点亮火炬就可以找到。$石像是开门机关,但$推到地面尖刺上会陷$入尖刺而无法再推出，$可以使用物品栏的符$咒恢复石像位置。$*",
    	"#3 %0  胜败乃兵家常事$ &72",
    	"",
    	"",
    	"#1亨特逃出古墓，收到$一个邮包。原来是科$恩前几天寄给自己的$里面还有封信。$#5 @00   *",
    	"#1%0 是科恩吗？$ %1 是我，能见到你真$ %1 是太好了。$ %1 那天我赶到墓地就$ %1 被事先埋伏在那里$ %1 的恐怖分子抓住。$ %1 就一直把我关押在$ %1 这里。我听见他们$ %1 正在策划一个新的$ %1 恐怖攻击，好象一$ %1 个军事基地。但是$ %1 我当时只是断断续$ %1 续地听到一些，所$ %1 以也不知道具体名$ %1 称。$ %0 基地？对了！一定$ %0 是美国在埃及的关$ %0 塔那摩军事基地，$ %0 这个军事基地新近$ %0 关押着从阿富汗抓$ %0 捕的600多名恐$ %0 怖分子和一名主要$ %0 领导人。$ %1 他们一定想制造混$ %1 乱救出这位领导人。$ %0 你有没有听到他们$ %0 具体的计划。$ %1 对了他们一直在谈$ %1 地道和萨卡拉古墓。$ %1 他们两者会不会有$ %1 联系。$ %0 我对那里比较熟悉，$ %0 这样我负责到古幕$ %0 去调查，你去军事$ %0 基地报告情况。$ #5 $亨特再次进入古墓希$望能够找到新的线索。$ #5 * ",
    	"#1亨特进入博物馆的密$室，救出被恐怖分子$抓获的科恩。$#5 @00 *",
    	"#1 %1 亲爱的朋友，当你$ %1 看到这封信的时候$ %1 就意味着我已遭到$ %1 意外。我已经查出$ %1 是以色列极端组织策$ %1 划的这起空难，他$ %1 们在埃及的活动地$ %1 点是一个私人博物$ %1 馆。博物馆的地址$ %1 是：拉美西斯大街$ %1 15号。希望你能$ %1 继续调查，将其一$ %1 网打尽。$ #5 $拉美西斯大街博物馆 $ #5 *",
    	"",
    	"",
    	"#1 %0 原来这里是密道的$ %0 入口！$ %0 基地就在萨卡拉古$ %0 墓的附近。他们一$ %0 定是通过这条密道$ %0 到达基地下方，这$ %0 样可以避免正面冲$ %0 突！$ #5亨特通过地道来到基，$地大家经过周密的安$排终于捕获了所有的$恐怖分子，并且成功$地打击了以色列极端$组织在埃及的活动。$#5 @00 *",
    	};

    /**
     * Index 0 is 选择任务, so level names run one position ahead of the three levelDescriptions
     * entries.
     */
    static String[] levelNames =
    { "选择任务",
    		"萨卡拉古墓",
    		"拉美西斯博物馆",
    		"萨卡拉古墓密室"};

    /**
     * Four item names, indexed 0 to 3.
     */
    static String[] itemNames =
    { "药箱", "子弹", "引火物", "古墓符咒"};
    
    static String  gameId = "runaway";
    
    /**
     * Every path starts with a slash.
     */
    static String[] splashPaths = { "/monternet", "/box", "/mob", "/gamelogo" };

    /**
     * The lines stay short, about ten characters each. The array ends with an empty string.
     */
    static String[] creditLines = { "        亨特凭借自己机智", "神勇的表现彻底摧毁了", "以色列极端组织在埃及", "的行动，可是危机并没", "有就此过去，真正的危", "险才刚刚开始……", ""};
}
