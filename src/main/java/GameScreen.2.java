/**
 * Holds the game's lookup data in static arrays that the static initializer fills once, when the
 * class is first initialized: per-language message tables, background image names, map presets,
 * numeric curves and coordinate tables. Every field is public and static except COLORS, so other
 * classes read entries directly by index. The position of each entry is what identifies it, and
 * reordering any array changes what its readers get. The initializer also writes the inherited
 * BaseCanvas.resourceNames, so that list is only in place after GameScreen's class initialization
 * has run. The non-final fields stage, progress, durationLong and durationShort are shared by
 * every reader, and an assignment from any class is seen by all of them.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Shared mutable value that starts at 2. The field initializer runs before the static block
     * because it appears earlier in the text, and the block never reassigns stage.
     */
    public static int stage = 2;
    /**
     * Has no initializer of its own. The static block gives it its value, and after class
     * initialization it holds 0.
     */
    public static int progress;
    /**
     * Six rows of exactly two ints each. The first column ranges from 0 to 3 and the second from 1
     * to 6, so a reader must pick a row in 0 to 5 and a column in 0 to 1.
     */
    public static final int[][] STAGE_DATA;
    /**
     * Thirteen entries, each 0 or 1, so a reader can treat an entry as a boolean test against
     * zero.
     */
    public static final int[] LEVEL_FLAGS;
    /**
     * Ten entries that take only the values 0, 1 and 2. Equal neighbouring values put several
     * indices under the same number, for example indices 4, 5, 8 and 9 all map to 1.
     */
    public static final int[] LEVEL_GROUPS;
    /**
     * Eight entries in which each value from 0 to 3 appears exactly twice: 0 at indices 0 and 6, 1
     * at 1 and 4, 2 at 2 and 7, 3 at 3 and 5.
     */
    public static final int[] ORDER_TABLE;
    //Language
    public static final String[] LANG;
    //Texts
    public static final String[][] TEXT;
    /**
     * Jagged array whose rows hold 10, 6, 1 and 2 names. An index valid for one row can overrun
     * another, so each lookup has to be bounded by that row's own length.
     */
    public static final String[][] BG_NAMES;
    /**
     * Two preset sets of six rows with four ints each. The last column is 0 in every row of the
     * first set and 36 in every row of the second set.
     */
    public static final int[][][] MAP_PRESETS;
    /**
     * Ascending start positions whose gaps grow by one (2, 3, 4, 5, 6). Entry k equals k*(k+3)/2,
     * for example k = 4 gives 4*7/2 = 14.
     */
    public static final int[] ROW_OFFSETS;
    /**
     * Non-final and set by the static block to 300, three times durationShort, so any class may
     * later reassign it.
     */
    public static int durationLong;
    /**
     * Non-final companion of durationLong, set by the static block to 100.
     */
    public static int durationShort;
    /**
     * Twenty entries. The value 22 appears at indices 3 and 12 and the value 24 at indices 5 and
     * 14, so two positions can yield the same id.
     */
    public static final int[] SPRITE_IDS;
    /**
     * Nineteen entries. The second group of six is the first group plus one, element by element:
     * 11 becomes 12, 7 becomes 8, 9 becomes 10, and so on up to 17 becoming 18.
     */
    public static final int[] FRAME_IDS;
    // letters printed on the phone keypad keys 0-9
    public static final char[][] KEY_CHARS;
    /**
     * Thirty-two entries that never decrease, running from -16 to 10 and staying at zero for
     * indices 13 to 19.
     */
    public static final int[] WAVE_OFFSETS;
    /**
     * Twenty-two unnamed ints read only by position. Inserting or removing an entry shifts the
     * meaning of every later index.
     */
    public static final int[] PARAMS;
    /**
     * Flat byte array read together with PATTERN_LENGTHS. Every value in it lies between -2 and 2.
     */
    public static final byte[] PATTERN_COORDS;
    /**
     * Thirty-four short entries ranging from 7 to 19. Its order has to line up with the way
     * PATTERN_COORDS is laid out.
     */
    public static final short[] PATTERN_LENGTHS;
    /**
     * Private, so only this class reads it. All eight values are below 2^24, for example the
     * largest, 16734721, is under 16777216, so no entry sets the top byte of its int.
     */
    private static final int[] COLORS;
    // rising curve from 0 to 256
    public static final int[] EASE_TABLE;

    static {
        // A later statement in this same block sets progress to 0, and that is the value left once
        // initialization completes.
        progress = 35;
        // Final arrays assigned in a static block must be assigned exactly once on every path,
        // which is why each one gets a single statement here.
        STAGE_DATA = new int[][]{{2, 6}, {0, 6}, {1, 3}, {2, 6}, {2, 1}, {3, 3}};
        LEVEL_FLAGS = new int[]{0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0};
        LEVEL_GROUPS = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 1, 1};
        ORDER_TABLE = new int[]{0, 1, 2, 3, 1, 3, 0, 2};
        // Final assignment of progress during initialization, replacing the 35 set above.
        progress = 0;
        // Four entries whose order matches the rows of TEXT (English, French, German, Spanish), so
        // one language index can select both the name and its message row. Accented letters are
        // written as Unicode escapes, which keeps the source file plain ASCII.
        LANG = new String[]{"english", "fran\u00e7ais", "deutsch", "espa\u00f1ol"};
        // One row per language, with messages lined up by slot position across rows: slots 0 and 3
        // hold "?" in every row, and slot 2 differs per language. Several messages embed
        // characters from the U+2500 range at matching places in every language, so a translation
        // edit has to keep those characters and the slot order intact. Reading a slot that exists
        // in one row but not in another would throw, so new messages must be appended to all four
        // rows.
        TEXT = new String[][]{
                //EN
                {"?",
                "welcome to inchville!\n\nthe \u2506\u2507 need your help. in return they will open the:\n\u2500 \u2502 \u2503 \u2501 \u2504 \nfor you, one at a time. each box holds a surprise inside...\n\nhow to play:\n\nhelp all \u2506\u2507 get home.\ntell them which way to go like this:\n\nkey \u250f + \u2534 = \u2535\nkey \u250f + \u2535 = \u2534\n\ndon't let either side of the town get too heavy else you lose one:\n\u251b\nif you lose all of them, the game is over!\n\nremember: falling \u251d\u251c will wake up:\n\u2505\nbut don't panic, instead use the:\n\u252b\nwith key \u2513 to create:\n\u252d\nand get rid of him.you can also operate the bubble machine with the left softkey or the center key.\n\nhowever you cannot use the:\n\u252c\nif your score is:\n\u2536\u2536\u2536\u2536\u2536\n\n\nthat's everything you need to know.\n\ninchvilleT\nversion \u2537\nC2006 bluefin studio\nall rights reserved\n\nwww.bluefin-\nstudio.example\n\nfor more information or help please write to:\nhelp@bluefin-\nstudio.example",
                "\u2508", "?",
                "the story of inchville:\n\nthe inchvilles are born inside big purple flowers. they never sleep.\nwhen they are young, they would play all day long and when they grow up, they would build new cottages for the next generation.\nthey lived happily in small cottages on the ground.\nbut then came the heavy rains, so the inchvilles decided to build a town high above the ground, where they will be safe for the future.\nand build a town they did, on the biggest branch of the old black googol tree.\nbut little did they know that deep inside this tree lives a dark creature called darwin.\nhis dark color makes him blend in with the tree and if he's not moving, one would think it's just an ordinary small tree branch.\ndarwin likes to sleep all day long and doesn't like company.\nbut what gets him really angry is when someone disturbs his nap.",
                "inchvilleT \nbluefin \nstudio\nC2006", "game\ncredits:", "managing\ndirector:",
                "daniel\nkorver\n(dako)", "project\nmanager:", "martin\nselby\n(marsel)", "design\nand\ncode:",
                "simon\nrazek\n(s1mo)", "graphics:", "lukas\nbenn\n(lub)", "sound:",
                "adam\nkovner\n(adako)", "special\nthanks:", "robert\nhallan\n(robby)",
                "welcome to inchville!\n\nthe \u2506\u2507 need your help. in return they will open the:\n\u2500 \u2502 \u2503 \u2501 \u2504 \nfor you, one at a time. each box holds a surprise inside...",
                "loading..",
                "help all \u2506\u2507 get home.\ntell them which way to go like this:\n\nkey \u250f + \u2534 = \u2535\nkey \u250f + \u2535 = \u2534",
                "ouch!\ndon't let either side of the town get too heavy else you lose one:\n\u251b\nif you lose all of them, the game is over!",
                "oh no!\nthe falling \u251d\u251c have woken up:\n\u2505\nuse the:\n\u252b\nwith key \u2513 to create:\n\u252d\nand get rid of him.",
                "mate, the key you just pressed is totally useless in this game.\n\non this level you need only these keys:\n\n\u250f and \u2511",
                "\u252a\nyou have new presents. why not open them now?", "stage \u251e\nclear!", "random stage clear!",
                "the magic word is:",
                "you cannot use the:\n\u252c\nif your score is:\n\u2536\u2536\u2536\u2536\u2536\n",
                "\u250c\nyou activated\ninstant play.\n\nnext time the game will start automatically.", "?",
                "\u251d\u251c \u251f% = \u2520", "perfect!", "record:", "paused", "level \u251e\npaused",
                "press P to play", "\u251a \u2521% = \u2523\n", "perfect game bonus:\n\u251b", "\u250c",
                "long before the moon was round, there was a town called inchville, hanging seven feet above the ground.\nbuilt by the inchvilles, who were just one inch tall, on a branch of the googol tree, the oldest tree of all.\nwell, in a nutshell, that's the plot.\nbut remember: it still exists, i kid you not!",
                "congratulations!\nyou've acquired:\n\n\u2500 > \u2509\nthe story of inchville",
                "congratulations!\nyou've acquired:\n\n\u2502 > \u250a\nfireworks show",
                "congratulations!\nyou've acquired:\n\n\u2503 > \u250b\ngame credits",
                "congratulations!\nyou've acquired:\n\n\u2504 > \u250d\nrandom level feature",
                "congratulations!\nyou've acquired:\n\n\u2501 > \u250c\ninstant play feature", "type something..",
                "new record!", "narrator:", "niels\nostberg\n(nio)", "tester:", "oliver\ntamm\n(olli)",
                "game over", "game over\nlevel \u251e", "\u2518:\u2528", "\u2519:\u2529", "\u2522", "\u2524",
                "new score: \u2527", "do you really want to return to the real world?",
                "would you like to continue from\nlevel \u251e?", "continue", "new", "yes", "no", "really abort game?",
                "key \u2513: cancel"},
                //FR
                {"?",
                "inchville\nversion \u2537\n(c)2006 bluefin studio\nall rights reserved\nwww.bluefin-\nstudio.example\n\nhelp@bluefin-\nstudio.example",
                "merci de jouer!", "?",
                "l'histoire d'inchville:\n\nles inchviliens naissent dans de grandes fleurs violettes. ils ne dorment jamais quand ils sont jeunes, ils passent leur journ\u00e9e \u00e0 jouer, mais quand ils grandissent, ils construisent des maisons pour les g\u00e9nerations futurs. ils v\u00e9curent heureux dans leurs maisons sur terre. mais soudain, arriv\u00e9rent de fortes pluies, alors les inchviliens d\u00e9cid\u00e9rent de construire un village au dessus du sol o\u00f9 ils pourraient \u00eatre en s\u00e9curite pour toujours. ils construirent leur village sur la plus grande branche du vieil arbre noir googol. mais il s'averra qu'au profond de cet arbre vivait une sinistre cr\u00e9ature appell\u00e9 darwin. sa couleur noire lui servait de camouflage le rendant semblable \u00e0 une branche ordinaire. darwin aime dormir et n'appr\u00e9cie pas la compagnie. mais quand on d\u00e9range sa si\u00e9ste, il devient furieux.",
                "inchville\nbluefin\nstudio\n(c)2006", "jeu credits:", "managing\ndirector:",
                "daniel\nkorver\n(dako)", "project\nmanager:", "martin\nselby\n(marsel)", "design\nand\ncode:",
                "simon\nrazek\n(s1mo)", "graphics:", "lukas\nbenn\n(lub)", "sound:",
                "adam\nkovner\n(adako)", "special\nthanks:", "robert\nhallan\n(robby)",
                "bienvenue \u00e0 inchville!\n\nles inchviliens ont besoins de ton aide. en retour, ils t'ouvrirons des coffres plein de surprises. chaque coffre contient une surprise.",
                "chargement...",
                "aides tous les inchviliens \u00e0 rejoindre leurs maisons. dirige les en changant le sens des fl\u00e8ches gr\u00e2ce aux claviers du t\u00e9l\u00e8phone.",
                "ne laisse pas un c\u00f4te du village devenir trop lourd, sinon t'en perdra une partie. si tu les perds toutes, le jeu sera fini!",
                "en tombant, les inchviliens vont r\u00e9veiller darwin. utilise la machine aux bulles avec le clavier 5 pour faire des bulles et se d\u00e9barasser de lui.\ntu peut aussi manipuler la machine a bulles de savon avec le softkey gauche ou le bouton central.",
                "ami(e), le clavier que tu viens de pr\u00e9sser est sans utilit\u00e9 dans ce jeu, \u00e0 ce niveau t'as besoin que des claviers: 1 et 3",
                "t'as de nouveaux cadeaux, pourquoi ne pas les ouvrir maintenant?", "niveau \u251e termin\u00e9!",
                "niveau al\u00e9atoire termin\u00e9!", "le mot magique est:",
                "tu ne peux pas utiliser la machine \u00e0 bulles si tu as 00000 points",
                "lancer: jeu direct la prochaine fois, le jeu se lancera automatiquemant.", "?",
                "\u251d\u251c \u251f% = \u2520", "parfait!", "record:", "pause", "niveau \u251e\npause",
                "tape 5: jouer", "\u251a \u2521% = \u2523", "bonus pour jeu parfait:\u251b", "\u250c",
                "bien avant que la lune devienne ronde, il y avait un petit village appell\u00e9 inchville. construit par les inchviliens \u00e0 sept pas au dessus du sol sur une branche du plus vieil arbre du monde googol. cette legende existe bel et bien... je ne plaisante pas!",
                "f\u00e9licitation!\ncadeau:\nl'histoire d'inchville", "f\u00e9licitation!\ncadeau:\nfeux d'artifices",
                "f\u00e9licitation!\ncadeau:\ncr\u00e9dits jeu", "f\u00e9licitation!\ncadeau:\nniveau du chanceux",
                "f\u00e9licitation!\ncadeau:\noption jeu direct", "entrer texte", "nouveau record!", "narrator:",
                "niels\nostberg\n(nio)", "tester:", "oliver\ntamm\n(olli)", "jeu fini", "jeu fini",
                "\u2518:\u2528", "\u2519:\u2529", "\u2522", "\u2524", "nouveau score: \u2527",
                "veux-tu vraiment revenir \u00e0 la r\u00e9alit\u00e9?",
                "veux-tu continuer \u00e0 partir du\nniveau \u251e?", "continuer", "nouveau", "oui", "non",
                "la partie va \u00eatre perdue. continuez?", "bouton 5: annulation "},
                //DE
                {"?",
                "inchville\nversion \u2537\n(c)2006 bluefin studio\nalle rechte vorbehalten\nwww.bluefin-\nstudio.example\n\nhelp@bluefin-\nstudio.example",
                "danke\nf\u00fcrs spielen!", "?",
                "die geschichte von inchville:\n\ndie inchviller werden in gro\u00dfen violetten blumen geboren. sie schlafen nie. wenn sie jung sind, spielen sie den lieben langen tag und wenn sie \u00e4lter werden, bauen sie neue h\u00fctten f\u00fcr die n\u00e4chste generation. bislang lebten sie gl\u00fccklich in kleinen h\u00fctten am boden. dann aber begann es, heftig zu regnen und die inchviller beschlossen, eine stadt hoch \u00fcber dem boden zu errichten, wo sie in zukunft sicher sein w\u00fcrden. gesagt, getan: sie bauten eine neue stadt auf dem dicksten ast des alten, schwarzen gogolbaums. was sie jedoch nicht wussten: tief im innern des baums lebt eine d\u00fcstere kreatur namens darwin. aufgrund seiner dunklen farbe sieht er aus wie ein teil des baums und wenn er sich nicht bewegt, glaubt man, es handele sich nur um einen gew\u00f6hnlichen kleinen ast. darwin schl\u00e4ft gerne den ganzen tag und mag keine gesellschaft. was ihn aber wirklich \u00e4rgert, das ist, wenn jemand seinen schlaf st\u00f6rt.",
                "inchville\nbluefin\nstudio\n(c)2006", "vorspann:", "gesch\u00e4ftsf\u00fchrender\ndirektor:",
                "daniel\nkorver\n(dako)", "projekt-\nmanager:", "martin\nselby\n(marsel)", "design\nund\ncode:",
                "simon\nrazek\n(s1mo)", "grafiken:", "lukas\nbenn\n(lub)", "ton:", "adam\nkovner\n(adako)",
                "besonderer\ndank:", "robert\nhallan\n(robby)",
                "willkommen in inchville!\n\ndie inchviller brauchen deine hilfe. als dank \u00f6ffnen sie nacheinander ihre geschenkk\u00e4sten f\u00fcr dich. jeder kasten enth\u00e4lt eine \u00fcberraschung...",
                "laden...",
                "hilf allen inchvillern, nach hause zu finden.\nweise ihnen den weg, indem du mithilfe der telefontaste die wegweiser verschiebst.",
                "achte darauf, keine seite der stadt zu \u00fcberlasten, sonst verlierst du ein kleeblatt. wenn du alle verlierst, ist das spiel zu ende!",
                "durch herabfallende inchviller wird darwin geweckt.\nverwende taste 5, um mit der seifenblasen-\nmaschine\nblasen zu erzeugen und ihn loszuwerden.\ndu kannst die seifenblasen-\nmaschine auch mit der linken softkey-taste oder der mittlere softkey-taste bedienen.",
                "kumpel, die taste, die du soeben gedr\u00fcckt hast, wird in diesem spiel \u00fcberhaupt nicht gebraucht.\nauf diesem level brauchst du nur die tasten\n1 und 3",
                "du hast neue geschenke. m\u00f6chtest du sie nicht jetzt sofort \u00f6ffnen?",
                "level \u251e\ngel\u00f6scht!", "zufallslevel gel\u00f6scht!", "das zauberwort lautet:",
                "mit  00000 punkten kannst du die seifenblasen-\nmaschine nicht verwenden.",
                "du hast aktiviert:\nsofortspiel.\nn\u00e4chstes mal startet das spiel automatisch.", "?",
                "\u251d\u251c \u251f% = \u2520", "perfekt!", "rekord:", "pause", "level \u251e\npause",
                "start: dr\u00fccke 5", "\u251a \u2521% = \u2523", "bonus f\u00fcr perfektes spiel:\n\u251b", "\u250c",
                "lange bevor der mond war rund,\neinst eine stadt es gab: inchville, zwei meter entfernt vom grund.\nerbaut von seinen bewohnern, die nur zwei zentimeter klein\nauf einem ast des alten gogolbaums, so sollte es sein.\nkurz und gut, hiervon handelt die geschicht,\nund inchville gibt's heute noch, ich flunkere nicht!",
                "gl\u00fcckwunsch!\ndu hast\ndie geschichte von inchville erhalten.",
                "gl\u00fcckwunsch!\ndu hast\ndie feuerwerk-show erhalten.",
                "gl\u00fcckwunsch!\ndu hast\nden vorspann erhalten.",
                "gl\u00fcckwunsch!\ndu hast\ndie zufallslevel-\nfunktion erhalten.",
                "gl\u00fcckwunsch!\ndu hast\ndie sofortspiel-\nfunktion erhalten.", "gib irgendetwas ein",
                "neuer rekord!", "erz\u00e4hler:", "niels\nostberg\n(nio)", "tester:",
                "oliver\ntamm\n(olli)", "spiel aus", "spiel aus\nlevel \u251e", "\u2518:\u2528", "\u2519:\u2529",
                "\u2522", "\u2524", "neue punktzahl: \u2527",
                "m\u00f6chtest du wirklich in die reale welt zur\u00fcckkehren?",
                "m\u00f6chtest du bei\nlevel \u251e fortfahren?", "weiter", "neu", "ja", "nein",
                "das aktuelle spiel wird abgebrochen. weiter?", "taste 5: abbrechen"},
                //ES
                {"?",
                "inchville\nversi\u00f3n \u2537\n(c)2006 bluefin studio\ntodos los derechos reservados\nwww.bluefin-\nstudio.example\n\nhelp@bluefin-\nstudio.example",
                "gracias\npor jugar!", "?",
                "la historia de inchville:\n\nlos pulgarcitos nacen dentro de grandes flores violeta. nunca duermen.\ncuando son j\u00f3venes, juegan todo el d\u00eda y cuando crecen construyen caba\u00f1as para las pr\u00f3ximas generaciones.\nviv\u00edan felices en peque\u00f1as caba\u00f1as en la tierra.\npero entonces vinieron las lluvias, y los pulgarcitos decidieron construir un pueblo en las alturas\nlejos del piso, donde estar\u00e1n a salvo en el futuro.\ny un pueblo construyeron, en la rama m\u00e1s alta del viejo \u00e1rbol negro googol.\npero inocentes no sab\u00edan que dentro del \u00e1rbol vive una oscura criatura llamada darwin.\nsu oscuro color lo camufla con el \u00e1rbol y si no se moviera,\nuno pensar\u00eda que es s\u00f3lo otra rama m\u00e1s.\na darwin le gusta dormir todo el d\u00eda, y no le gusta la compa\u00f1\u00eda.\npero es cuando alguien interrumpe su siesta que de pone realmente furioso.\n",
                "inchville\nbluefin\nstudio\n(c)2006", "cr\u00e9ditos\ndel juego:", "director\nadministrativo:",
                "daniel\nkorver\n(dako)", "administrador\nde proyecto:", "martin\nselby\n(marsel)",
                "dise\u00f1o\ny\nc\u00f3digo:", "simon\nrazek\n(s1mo)", "gr\u00e1ficos:", "lukas\nbenn\n(lub)",
                "sonido:", "adam\nkovner\n(adako)", "agradecimientos\nespeciales:", "robert\nhallan\n(robby)",
                "bienvenido a inchville!\n\nlos pulgarcitos necesitan tu ayuda. como agradecimiento abrir\u00e1n sus\nregalos para ti, uno por vez. cada caja guarda una sorpresa dentro...\n",
                "cargando..",
                "ayuda a los pulgarcitos a volver a casa.\ndiles para que lado ir cambiando las flechas del camino,\nusando las teclas del tel\u00e9fono.",
                "no dejes que ninguno de los lados del pueblo se vuelvan pesados o perder\u00e1s un tr\u00e9bol.\nsi pierdes todos, el juego se termina!",
                "los pulgarcitos que caigan despertar\u00e1n a darwin.\nusa la m\u00e1quina de burbujas\ncon la tecla 5 para crear burbujas y deshacerte de \u00e9l.\ntambi\u00e9n puedes manejar la m\u00e1quina de burbujas con el bot\u00f3n izquierdo o con el bot\u00f3n central.",
                "la tecla que presionaste es totalmente inutil en este juego.\nen este nivel s\u00f3lo necesitas estas teclas:\n1 y 3",
                "\u00bftienes nuevos regalos. por qu\u00e9 no abrirlos ahora?", "level \u251e\ncompleto!",
                "nivel aleatorio completo!", "la palabra m\u00e1gica es:",
                "no puedes usar la m\u00e1quina de burbujas si tu puntajes es 00000.",
                "has activado:\njuego instantaneo..\n\nla pr\u00f3xima vez el juego comenzar\u00e1 autom\u00e1ticamente..",
                "?", "\u251d\u251c \u251f% = \u2520", "perfecto!", "record:", "pausado", "level \u251e\npausado",
                "bot\u00f3n 5: juego", "\u251a \u2521% = \u2523", "bonus por juego perfecto:\n\u251b", "\u250c",
                "mucho antes de que la luna fuera redonda, hab\u00eda un pueblo llamado inchville,\ncolgando a siete pulgadas del piso.\nconstruida por los pulgarcitos, que med\u00edan s\u00f3lo una pulgada de alto,\nen una rama del \u00e1rbol googol, el \u00e1rbol m\u00e1s viejo de todos.\nbueno, en esumen, esa es la historia.\npero recuerda: todav\u00eda existe, y no miento!",
                "felicitaciones!\nhas adquirido:\nla historia de inchville",
                "felicitaciones!\nhas adquirido:\ndespliegue de fuegos artificiales",
                "felicitaciones!\nhas adquirido:\ncr\u00e9ditos", "felicitaciones!\nhas adquirido:\nniveles aleatorios",
                "felicitaciones!\nhas adquirido:\njuego instant\u00e1neo", "escribe algo..", "nuevo record!",
                "narrador:", "niels\nostberg\n(nio)", "tester:", "oliver\ntamm\n(olli)",
                "juego terminado", "juego terminado\nnivel \u251e", "\u2518:\u2528", "\u2519:\u2529", "\u2522",
                "\u2524", "nuevo puntaje: \u2527", "\u00bfde verdad quieres volver al mundo real?",
                "\u00bfquieres continuar desde el\nnivel \u251e?", "continuar", "nuevo", "si", "no",
                "el juego actual se perder\u00e1. \u00bfcontinuar?", "bot\u00f3n 5: cancelar"}};
        // Row 0 alternates image names, with bg00 to bg04 at even indices and intro00 at every odd
        // index. The other rows are a plain bg00 to bg05 list, a single intro00, and two demo
        // backgrounds.
        BG_NAMES = new String[][]{{"bg00", "intro00", "bg01", "intro00", "bg02", "intro00", "bg03", "intro00", "bg04",
                "intro00"}, {"bg00", "bg01", "bg02", "bg03", "bg04", "bg05"}, {"intro00"}, {"demobg00", "demobg01"}};
        // Declared three-dimensional as [set][row][column], so a reader indexes the set (0 or 1),
        // then the row (0 to 5), then the column (0 to 3).
        MAP_PRESETS = new int[][][]{{{4, 4, 3, 0}, {4, 4, 4, 0}, {4, 4, 3, 0}, {4, 4, 3, 0}, {5, 4, 2, 0}, {5, 3, 2, 0}},
                {{3, 36, 4, 36}, {4, 36, 4, 36}, {3, 22, 4, 36}, {2, 16, 4, 36}, {2, 5, 4, 36}, {2, 0, 4, 36}}};
        int[] childrenData = {0, -1, 0, 1};
        // Trace: row 0 starts at 0 with 2 entries, row 1 at 2 with 3 entries, row 2 at 5 with 4
        // entries, and so on, up to row 5 at 20.
        ROW_OFFSETS = new int[]{0, 2, 5, 9, 14, 20};
        // Assigned here, not at the declaration, and left non-final, so the block sets the
        // starting value while other code can still change it.
        durationLong = 300;
        durationShort = 100;
        // Contains a 0 entry at index 18 next to much larger ids, so a reader cannot use 0 to mean
        // "no entry".
        SPRITE_IDS = new int[]{19, 20, 21, 22, 23, 24, 42, 43, 46, 44, 45, 25, 22, 29, 24, 30, 60, 61, 0, 66};
        // The last four entries, 49 to 52, are consecutive, so an index into that tail can be
        // turned into an id by adding an offset.
        FRAME_IDS = new int[]{11, 7, 9, 13, 15, 17, 12, 8, 10, 14, 16, 18, 6, 5, 2, 49, 50, 51, 52};
        // Row index is the digit itself. Rows 0 and 1 hold only '?', while rows 7 and 9 hold four
        // letters and the others hold three. Any index that cycles through letters on repeated
        // presses must wrap at the row's own length, not at a fixed 3.
        KEY_CHARS = new char[][]{{'?'}, {'?'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        // Mirrored around index 16: WAVE_OFFSETS[32 - i] equals -WAVE_OFFSETS[i] for i from 1 to
        // 31. For example, index 2 holds -8 and index 30 holds 8. Index 0, holding -16, has no
        // partner, so a full cycle is not symmetric.
        WAVE_OFFSETS = new int[]{-16, -10, -8, -7, -5, -4, -4, -3, -2, -2, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 4, 4,
                5, 7, 8, 10};
        // Index 13 holds 256, while every other entry stays at 76 or below.
        PARAMS = new int[]{0, 1, 1, 3, 6, 2, 1, 3, 2, 2, 2, 2, 4, 256, 76, 4, 4, 4, 4, 2, 20, 10};
        // Writes a static field that the superclass declares, so the list only exists once
        // GameScreen is initialized, and code that runs before that sees whatever BaseCanvas held.
        // There are 46 entries, and one of them ("splashs/splash") includes a folder prefix.
        // Indices identify resources, so new names belong at the end, where existing positions
        // stay valid.
        BaseCanvas.resourceNames = new String[]{"", "splashs/splash", "villien", "guy", "gal", "thinkbub", "switch", "soft", "curl", "gui",
                "block", "clover", "machine", "win", "digit", "darwin", "key", "hatch", "wheel", "range", "overlay",
                "rumble", "bubble", "town", "help", "sound", "giftstory", "giftinstant", "giftfireworks", "giftcredits",
                "giftrandom", "story", "instant", "fireworks", "credits", "random", "title", "new", "demo", "gameover",
                "paused", "menubg", "arrow", "intro", "hourglass", "lang"};
        // Entries are consumed in order, so the i-th group starts where the groups counted by the
        // earlier PATTERN_LENGTHS entries end. Changing one group's size shifts every later group.
        PATTERN_COORDS = new byte[]{0, 2, -1, 1, 1, 1, -2, 0, 2, 0, -2, -1, -1, -1, 0, -1, 1, -1, 2, -1, -2, -2, 2, -2, -2, 2, -1,
                2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, -2, -1, 2, -1, -2, -2, -1, -2, 0, -2, 1, -2, -1,
                2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, -2, -1, 2, -1, -1, -2, 0, -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, -1, 1,
                2, 1, -1, 0, 2, 0, -1, -1, 2, -1, -2, -2, -1, -2, 0, -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1,
                -2, 0, -1, 0, 0, 0, -2, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1,
                -2, 0, -1, 0, 0, 0, -2, -1, -2, -2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1, -2, 0, 0, 0, 1, 0, 2, 0, -2, -1, 2,
                -1, -1, -2, 0, -2, 1, -2, -2, 2, 2, 2, -2, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -2, -1, 2, -1, -2,
                -2, 2, -2, -1, 2, 0, 2, 1, 2, 0, 1, 0, 0, 0, -1, -1, -2, 0, -2, 1, -2, 0, 2, 1, 2, 2, 2, 1, 1, 1, 0, -1,
                -1, 1, -1, -1, -2, 0, -2, 1, -2, -2, 2, 1, 2, -2, 1, 0, 1, -2, 0, -1, 0, -2, -1, 0, -1, -2, -2, 1, -2,
                -2, 2, -2, 1, -2, 0, -2, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -2, 2, 2, 2, -2, 1, -1, 1, 1, 1, 2, 1,
                -2, 0, 0, 0, 2, 0, -2, -1, 2, -1, -2, -2, 2, -2, -2, 2, 2, 2, -2, 1, -1, 1, 2, 1, -2, 0, 0, 0, 2, 0, -2,
                -1, 1, -1, 2, -1, -2, -2, 2, -2, -1, 2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, 2, 0, -2, -1, 2, -1, -1, -2, 0,
                -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, -2, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, -2, -1, -2, -2, -1, 2, 0, 2,
                1, 2, -2, 1, 2, 1, -2, 0, 2, 0, -2, -1, 1, -1, -1, -2, 0, -2, 2, -2, -2, 2, -1, 2, 0, 2, 1, 2, -2, 1, 2,
                1, -2, 0, -1, 0, 0, 0, 1, 0, -2, -1, 1, -1, -2, -2, 2, -2, -1, 2, 0, 2, 1, 2, -2, 1, -1, 0, 0, 0, 1, 0,
                2, -1, -1, -2, 0, -2, 1, -2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2, 0, 1, 0, 0, 0, -1, 0, -2, -2, 2, 2, 2, -2,
                1, 2, 1, -2, 0, 2, 0, -2, -1, 2, -1, -1, -2, 0, -2, 1, -2, -2, 2, 2, 2, -2, 1, 2, 1, -2, 0, 2, 0, -1,
                -1, 1, -1, 0, -2, -2, 2, 2, 2, -2, 1, 2, 1, -2, 0, 2, 0, -2, -1, 0, -1, 2, -1, -1, -2, 1, -2, -2, 2, 2,
                2, -1, 1, 1, 1, 0, 0, -1, -1, 1, -1, -2, -2, 2, -2, -2, 2, 2, 2, -1, 1, 1, 1, 0, 0, 0, -1, 0, -2, -2, 2,
                -1, 2, 0, 2, 1, 2, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -1, 2, 0, 2, 1, 2, -2,
                1, 0, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -2, -1, -1, -1, 0, -1, 1, -1, 2, -1, -2, -2, 0, -2, 2,
                -2, -1, 2, 0, 2, 1, 2, 2, 2, -2, 1, 0, 1, 1, 1, -2, 0, -1, 0, 0, 0, -2, -1, -1, -1, 0, -1, 1, -1, -1,
                -2, 0, -2, 1, -2, 2, -2, -2, 2, 0, 2, 2, 2, -2, 1, -1, 1, 0, 1, 1, 1, 2, 1, -1, 0, 0, 0, 1, 0, -2, -1,
                2, -1, -1, -2, 1, -2, -2, 2, 0, 2, 2, 2, -2, 1, -1, 1, 0, 1, 1, 1, 2, 1, -2, 0, 0, 0, 2, 0, -2, -1, -1,
                -1, 0, -1, 1, -1, 2, -1, -1, -2, 0, -2, 1, -2, 0, 2, 2, 2, -1, 1, 1, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0,
                -1, -1, 1, -1, -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, 0, 2, -1, 1, 1, 1, -1, 0, 0, 0, 1, 0, -2, -1, -1,
                -1, 0, -1, 1, -1, 2, -1, -2, -2, 2, -2, -1, 1, 1, 1, -2, -1, 2, -1, -1, -2, 0, -2, 1, -2, -1, 2, 1, 2,
                -2, 1, -1, 1, 0, 1, 1, 1, 2, 1, -2, 0, -1, 0, 0, 0, 1, 0, 2, 0, -1, -1, 0, -1, 1, -1, 0, -2};
        // One length per group of PATTERN_COORDS, in the same order as the groups are stored.
        // Editing a group therefore means updating its length here as well.
        PATTERN_LENGTHS = new short[]{12, 16, 11, 14, 15, 11, 14, 13, 9, 10, 10, 9, 13, 13, 12, 12, 12, 14, 11, 9, 11, 9, 11, 9, 7,
                13, 19, 18, 15, 19, 16, 13, 7, 16};
        // The same eight values are visible only inside this class, because the field is private.
        COLORS = new int[]{16711680, 114688, 14605056, 9240722, 31351, 43520, 16734721, 255};
        // The first entry is 0 and the last is 256, so index 0 gives the start of the curve and
        // index 9 gives its end.
        EASE_TABLE = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
    }
}
