/**
 * Holds every player-visible Russian text of the game as public static fields: story passages,
 * menu entries, action and status labels, prompts, credits and help. The fields are declared bare
 * and filled by one static initializer, so they hold their values once the class is first
 * initialized by any access. Nothing is final or private, so any code can reassign a field or
 * overwrite array elements in place, and every later reader sees the change. Single labels are
 * plain strings, while multi-line texts are string arrays read entry by entry.
 */
public final class GameStrings {
    /**
     * Each story array is given exactly one element: the whole passage as one concatenated string.
     */
    public static String[] storyIntro ;
    public static String[] storyEnding;
    public static String[] storyTiankong;
    public static String[] storyUnification;
    public static String[] storyHuanmi;
    
    /**
     * Filled at the end of the initializer with five lines, one of them empty.
     */
    public static String thanksMessages[] ;
    
    public static String actionsLabel;
    public static String restLabel;
    public static String skipLabel;
    public static String moveLabel;
    public static String backLabel;
    public static String attackLabel;
    public static String monstersLabel;
    public static String trapLabel;
    
    /**
     * Short feedback lines for refused or finished actions, such as when no enemy is near or magic
     * points run short.
     */
    public static String trapPlacedMessage;
    public static String cannotTrapMessage;
    public static String cannotMoveMessage;
    public static String cannotAttackMessage;
    public static String noEnemiesNearMessage;
    public static String notEnoughMgMessage;
    public static String levelUpMessage;
    
    /**
     * Labels for the two control modes and the four diagonal directions; there are no labels for
     * straight up, down, left or right.
     */
    public static String controlsLabel;
    public static String mode1Label;
    public static String mode2Label;
    public static String upLeftLabel;
    public static String downLeftLabel;
    public static String upRightLabel;
    public static String downRightLabel;
    
    public static String soundsLabel;
    public static String yesLabel;
    public static String noLabel;
    
    public static String mgLabel;
    public static String hpLabel;
    public static String expLabel;
    public static String levelLabel;
    
    /**
     * Holds the same text as attackLabel, but is a separate field, so changing one leaves the
     * other as it was.
     */
    public static String attackTitleLabel;
    /**
     * areYouSureMessage and exitQuestion each hold half of one question; neither reads as a full
     * sentence alone. The same holds for pressButtonMessage and toContinueMessage.
     */
    public static String areYouSureMessage;
    public static String exitQuestion;
    public static String soundOnQuestion;
    public static String previousSaveLabel;
    public static String continueQuestion;
    
    public static String congratsMessage;
    public static String victoryMessage;
    public static String defeatMessage;
    public static String repeatQuestion;
    public static String pressButtonMessage;
    public static String toContinueMessage;
    
    public static String yourTurnLabel;
    public static String enemyTurnLabel;

    public static String loadingLabel;
    public static String pauseLabel;
    /**
     * Unlike the other arrays, these four are filled in the initializer, not where they are
     * declared.
     */
    public static String[] mainMenuItems;
    public static String[] subMenuItems;
    public static String[] creditsLines;
    public static String[] helpLines;    
    
    static {

    // The pieces joined with + form a single string, so storyIntro.length is 1, not 3.
    storyIntro = new String[] {"Гуангминг и Киньгуем продолжают поиски Хуанми. Город Йоуминг превратилась в " +
            "сущий ад на земле, погрузившись в реки крови от массовых убийств. Киньгуем не может" +
            " поверить своим глазам ... "};
    storyEnding = new String[] {"Никогда загадочный звездный свет не будет более воспеваем певцами на земле," + 
        " чем солнце и тепло."};
    storyTiankong = new String[] {"Тианконг, наиболее процветающий город на западе Айсгемонда был разрушен и " + 
            "сброшен в пучину океана. До этого представлялось, будто город парит в воздухе."};
    
    storyUnification = new String[] {"После многих лет войны, Вуджи наконец удалось объединить Айсгемонд. Для"+ 
            " обеспечения стабильности на территории, героями Гуангминг, Хуанми и Вухуан были"+
        " основаны три города под названием Тианконг, Йоуминг и Вулианг. "};
    storyHuanmi = new String[] {"Хуанми был повержен, в Йоуминге восстановился мир. Киньгуем тщетно пыталась"+
       " понять, что же произошло с её братом..."};

    actionsLabel = "Действия";
    restLabel = "Отдых";
    skipLabel = "Пропустить";
    moveLabel = "Перемещение";
    
    backLabel = "Назад";
    
    attackLabel = "Атака";
    monstersLabel = "Монстры";
    
    // Empty strings split the credits into groups, such as the title block and each role followed
    // by its names. The array keeps them as entries, so its length counts them too.
    creditsLines = new String[] {
       "Blade Knight Tactics", "Two Cities", "", "Разработано и опубликовано: SampleStudio - 100% game juice", "", "Перевод: TransCrew", "", "©2007 samplestudio ltd.", "",
       "Сайт в интернете", "www.samplestudio.example", "",
       "Разработчики", "Продюсеры:", "NOVA", "Rey", "", "Директор:", "A.B.D", "", "Компьютерная графика:",
       "NOVA", "", "Музыка", "OSCAR", "", "Программирование:", "MILO", "ORION", "Q.R", "zEn", "",
       "Контроль качества:", "Luna", "", "Ещё игры на", "www.samplestudio.example"
    };
    
    trapLabel = "Ловушка";
    trapPlacedMessage = "Ловушка поставлена";
    
    cannotTrapMessage = "Вы не можете ставить ловушку!";
    cannotMoveMessage = "Вы не можете двигаться!";
    cannotAttackMessage = "Вы не можете атаковать!";
    noEnemiesNearMessage = "Нет врагов поблизости!";
    notEnoughMgMessage = "Недостаточно МГ!";
    levelUpMessage = "Повышение уровня!";
    
    controlsLabel = "Управление";
    mode1Label = "Режим 1";
    mode2Label = "Режим 2";
    upLeftLabel = "Вверх влево";
    downLeftLabel = "Вниз влево";
    upRightLabel = "Вверх вправо";
    downRightLabel = "Вниз вправо";
    
    soundsLabel = "Звуки";
    yesLabel = "Да";
    noLabel = "Нет";
    
    mgLabel = "МГ";
    hpLabel = "ЖЗ";
    expLabel = "ОПЫТ";
    levelLabel = "Уровень";

    attackTitleLabel = "Атака";
    
    areYouSureMessage = "Вы действительно";
    exitQuestion = "хотите выйти?";
    soundOnQuestion = "Включить звук?";
    previousSaveLabel = "Прежнее сохранение";
    continueQuestion = "Продолжить?";
    
    congratsMessage = "Поздравляем!";
    victoryMessage = "Вы выиграли!";
    defeatMessage = "Вы проиграли!";
    repeatQuestion = "Повторить?";
    
    pressButtonMessage = "Нажмите кнопку";
    toContinueMessage = "для продолжения";
    
    yourTurnLabel = "Ваш ход";
    enemyTurnLabel = "Ход противника";


    // The main menu has seven entries. The submenu has four, the same as main entries 2, 3, 4 and
    // 7 ("Продолжить", "Помощь", "Опции", "Выход"). Their positions are the only link between an
    // index and its label, so reordering one array changes which label each index shows.
    mainMenuItems = new String[] {"Новая игра", "Продолжить", "Помощь", "Опции", "Об игре", "Ещё игры", "Выход"};
    subMenuItems = new String[] {"Продолжить", "Помощь", "Опции", "Выход"};
    
    loadingLabel = "Загрузка";
    pauseLabel = "Пауза";
    
    thanksMessages = new String [] {
        "Спасибо за поддержку.", 
        "Blade Knight Tactics доступно",
        "",
        "Найти другие знаменитые игры",
        "www.samplestudio.example"
    };
    
    // Help text as ten entries: an intro heading, one long paragraph built from two joined pieces,
    // a controls heading and three numbered control lines. Empty entries separate the sections.
    helpLines = new String[] {
    	"Вступление",
    	"",
    	"Ксиулоу, генерал-начальник Айсгемонда, тайно организовал восстание с целью свержения губернатора города Йоуминг, Хуанми. Чтобы сохранить мир в Айсгемонде," +
    	" Гуангминг, губернатор Тианконга, посетил Йоуминг.",
    	"",
    	"Управление",
    	"",
    	"1. Направление джойстика - движение",
    	"2. Нажмите ok для потверждения",
    	"3. Нажмите подтвердить для изменения настроек"
    };
    
    }
}
