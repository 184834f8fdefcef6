/*
 * Draws the animated main menu: a tiled background, a logo, two unit sprites that take turns
 * firing at each other with flash overlays, and a six-item list whose selection opens panels or
 * shuts the program down. getInstance builds the single screen, and initMenu must then load the
 * sprites and build the list before paintContent draws anything. update drives the duel every
 * other frame, rebuilding both frame sequences through setAnimationFrames each time the side
 * switches. exitScreen releases the sprites and list, so initMenu has to run again before the next
 * showing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import ui.widgets.BaseCanvas;
import ui.widgets.LabelItem;
import ui.widgets.ListItem;
import ui.widgets.ScrollList;
import ui.widgets.Widget;

public final class MainMenuScreen extends Widget{

  private Sprite robotSprite;
  private Sprite gunnerSprite;

  /**
   * Top-left corner of the logo, which is centred horizontally; initMenu sets it.
   */
  private int imageX;
  private int imageY;

  private boolean leftFlashVisible;
  private boolean rightFlashVisible;
  private boolean centerFlashVisible;
  /**
   * Picks which side fires. It flips at the start of each duel, so the two sides alternate.
   */
  private boolean attackFromRight;
  private boolean animating;
  private boolean menuShown = false;
  private boolean ready = false;
  /**
   * Index of the current step within the running duel sequence; it is reset to 0 when a duel
   * starts.
   */
  private int animStep = 0;
  /**
   * Time in milliseconds when the last duel ended. Because it starts at 0, the first duel begins
   * on the first eligible frame.
   */
  private long lastToggleTime = 0;

  private javax.microedition.lcdui.game.TiledLayer background;

  private static MainMenuScreen instance;

  private MainCanvas game;

  /**
   * The screen is created lazily, and game is set only after the constructor returns, so the
   * constructor must not use game.
   */
  public static MainMenuScreen getInstance() {
    if (instance == null) {
      instance = new MainMenuScreen();
      instance.game = MainCanvas.getInstance();
    }
    return instance;
  }


  private MainMenuScreen() {
    super(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

    // One extra row and column make sure partial tiles cover the edges. For example, a 240x320
    // screen gets 9 columns by 11 rows of 30x32 tiles, which is 270x352 pixels.
    int rowCount = BaseCanvas.screenHeight / 32 + 1;
    int colCount = BaseCanvas.screenWidth / 30 + 1;
    background = new javax.microedition.lcdui.game.TiledLayer(colCount, rowCount, Resources.tileImage, 30, 32);
    for (int x = 0; x < colCount; x++) {
      for (int y = 0; y < rowCount; y++) {
        background.setCell(x, y, 1);
      }
    }
    background.setPosition(0, 0);
  }

  /**
   * Must run before painting or key handling: paintContent draws only once ready is set, and
   * handleKey reads decoration. If either unit image fails to load, the error is reported and the
   * method returns with ready still false.
   */
  public final void initMenu() {
    AppUtils.gcAndSleep(300L);
    Image robotImage, gunnerImage;
    try {
      robotImage = Image.createImage("/unit_back_robot.png");
      gunnerImage = Image.createImage("/unit_front_gunnerman.png");
    }
    catch(IOException e) {
      AppUtils.reportError(e);
      return;
    }

    // The list is 44 pixels wider than its longest label, and the list starts 44 pixels right of
    // mainImageX, which leaves room for the 32-pixel sprites on its left.
    int mainWidth = Math.max(Resources.menuLogo.getWidth(), BaseCanvas.defaultFont.stringWidth("GPRS-Internet") + 44);

    imageX = (BaseCanvas.screenWidth - Resources.menuLogo.getWidth()) / 2;
    // Centres a 160-pixel-tall block vertically and puts the logo 16 pixels below its top.
    imageY = (BaseCanvas.screenHeight - 160) / 2 + 16;

    int mainImageX = (BaseCanvas.screenWidth - mainWidth) / 2;
    int mainImageY = imageY + Resources.menuLogo.getHeight() + 16;

    // The space left under the logo is shared among the six items using integer division. For
    // example, a 64-pixel logo gives (160-64-32)/6 = 10, so the list is 60 pixels tall.
    int controlItemHeight = (160 - Resources.menuLogo.getHeight() - 32)/6;

    int listX = mainImageX + 44;
    // Puts the robot's 32-pixel sprite so its bottom lines up with the bottom of the list, while
    // the gunner sits at the top of the list.
    int robotY = mainImageY + controlItemHeight * 6 - 32;

    robotSprite = new Sprite(robotImage, 32, 32);
    gunnerSprite = new Sprite(gunnerImage, 32, 32);

    robotSprite.setPosition(mainImageX, robotY);
    gunnerSprite.setPosition(mainImageX, mainImageY);
    Resources.rightFlash.setPosition(mainImageX, robotY);
    Resources.leftFlash.setPosition(mainImageX, mainImageY);
    Resources.centerFlash.setPosition(imageX, mainImageY);
    ready = true;

    decoration = new ScrollList(listX, mainImageY, mainWidth, controlItemHeight * 6);
    // The screen is the list's owner, not an item; the six labels are items 0 to 5.
    decoration.setOwner(this);

    highlightColor = 0xFFFFFF;
    shadowColor = 0xFFFFFFFF;
    focusColor = 0x999999;

    final String[] titles = {"Начать игру", "Настройки", "История", "GPRS-Internet",
                             "О программе", "Выход"};
    for (int i = 0; i < 6; i++) {
      ListItem item = new LabelItem(titles[i]);
      item.setVerticalMargins(controlItemHeight, 0);
      item.selectable = true;
      decoration.addItem(item);
    }
    decoration.setSelected(0);
  }

  public final void exitScreen() {
    ready = false;
    // After this, ready is false and the sprites are null, so update and paintContent do nothing
    // until initMenu runs again.
    robotSprite = gunnerSprite = null;
    decoration.clear();
    AppUtils.gcAndSleep(300L);
  }

  public final void paintContent(Graphics g) {
    // While ready is false, nothing is drawn at all, not even the background.
    if (ready) {

      background.paint(g);
      g.drawImage(Resources.menuLogo, imageX, imageY, Graphics.TOP | Graphics.LEFT);
      robotSprite.paint(g);
      gunnerSprite.paint(g);

      if (leftFlashVisible && Resources.leftFlash != null) {
        Resources.leftFlash.paint(g);
      }
      if (rightFlashVisible && Resources.rightFlash != null) {
        Resources.rightFlash.paint(g);
      }
      if (centerFlashVisible && Resources.centerFlash != null) {
        Resources.centerFlash.paint(g);
      }
    }


  }

  public final void paintBackground(Graphics g) {

  }

  public final boolean handleKey(int code, int action) {
    // Actions other than -5 and -6 go to the list. The method returns false when the list does not
    // use the action, so the caller can handle it.
    if(action != -5 && action != -6) {
      // up on the first item and down on the last item are not passed to the list
      if(decoration != null && (action != -1 || decoration.selectedIndex != 0) &&
         (action != -2 || decoration.selectedIndex != 5) &&
         decoration.handleKey(code, action) ) {
        return true;
      }
      return false;
    }

    // An activating action opens the entry that matches the selected index. Every branch ends with
    // the method returning true.
    switch(decoration.selectedIndex) {
      case 0:  //Начать игру
        game.armyScreen.showPanel(Resources.createNewGame());
        break;
      case 1:   //Настройки
        game.armyScreen.showPanel(InfoPanel.createSettings());
        break;
      case 2:   //История

        final String historyText = "Космос разделен на два лагеря: закон и порядок противостоит своеволию и независимости."
                + "\nТрадиции приняли вызов нового мира. Перед каждым Лордом стоит выбор пути, так как в грядущий конфликт будет вовлечена вся Галактика."
                + "\nПравильный выбор ведет к победе!"
                + "\nКаждый Лорд имеет уровень развития, который зависит от опыта, получаемого за победы в сражениях. Начиная с 1-го уровня, начальный опыт равен 0. Чем сильнее и опытнее соперник, тем больше опыта за победу получает игрок."
                + "\nОдерживая победы в бою, Лорд получает возможность изучить вражеские технологии и таким образом накапливать свой научный потенциал, который может реализовать в Лабораториях или преобразовать его в Энергоединицы и потратить их на создание более мощных средств вооружения или защиты. В лабораториях игрок так же может производить уникальное вооружение, способное наносить в бою дополнительный урон войскам противника, ставить энергетические защитные поля вокруг своих юнитов, лечить их и временно повышать огневую мощь."
                + "\nЛорды путешествуют по мирам, устанавливая контроль над планетами и их ресурсами, захватывая вражеские базы, стремясь установить во вселенной СВОЙ порядок."
                + "\nКаждая сторона имеет родную планету. Лорд начинает свое путешествие именно из этого места. На родной планете каждый Лорд имеет набор строений, где создает армию, управляет развитием, получает задания.";

        game.armyScreen.showPanel(InfoPanel.createNotice("ИСТОРИЯ", historyText, false));
        break;
      case 3:   //GPRS
        game.armyScreen.showPanel(InfoPanel.createNotice("GPRS-Internet",
                "Убедитесь, что подключена и настроена услуга Internet-GPRS."
                                      + " Для подключения услуги и получения настроек обратитесь к своему оператору сотовой связи."
                                      + "Для абонентов МТС: отправьте сообщение \"Internet\" на номер 1234. Сообщение бесплатно."
                                      + "\nДля абонентов Мегафон: получите информацию по телефону 5077777\n", false));
        break;
      case 4:   //О программе
        String copyright = "Многопользовательская онлайн игра \"Лорды\" по произведению Сергея Лукьяненко \"Лорд с планеты Земля\""
                           + "\nВерсия 1.7"
                           + "\nwww.game.example"
                           + "\nЦентр поддержки игроков: support@studio.example"
                           + "\nwww.studio.example"
                           + "\n(c) Game Studio 2007";
        game.armyScreen.showPanel(InfoPanel.createNotice("О ПРОГРАММЕ", copyright, true));
        break;
      case 5:   // Выход
        MainCanvas.shutdown();
        break;
    }
    return true;
  }

  public boolean isFocusable(){
	  // The screen is focusable only while armyScreen exists and is active.
	  return (game.armyScreen != null && game.armyScreen.active); }

  public final boolean update() {
    // Only even frames advance the animation, which halves its speed. The method returns true only
    // when a duel step has advanced.
    if (MainCanvas.frameCounter % 2 != 0)
      return false;

    menuShown = game.currentScreen == game.mainMenuScreen;

    if (ready && !game.armyScreen.active) {
      if (animating) {
        // On the last step, the duel stops and all flashes are hidden. The rest of this step still
        // runs, and the end time recorded here starts the 2-second pause.
        if (animStep + 1 >= robotSprite.getFrameSequenceLength()) {
          animating = false;
          centerFlashVisible = rightFlashVisible = leftFlashVisible = false;
          lastToggleTime = System.currentTimeMillis();
        }

        // Sprite.getFrame gives the index in the frame sequence, so 28 is the first step after the
        // robot's 25 jump steps and 3 following steps. That step starts the centre flash.
        if (attackFromRight && robotSprite.getFrame() == 28) {
          centerFlashVisible = true;
          Resources.centerFlash.setFrame(0);
          if (menuShown) {
            Resources.playSound(6);
          }
        }

        // The centre flash hides itself once it reaches the last index of its sequence. nextFrame
        // then wraps it back to the start.
        if (Resources.centerFlash.getFrame() == Resources.centerFlash.getFrameSequenceLength() - 1) {
          centerFlashVisible = false;
        }
        Resources.centerFlash.nextFrame();

        if (attackFromRight && animStep == 4) {
          leftFlashVisible = true;
          Resources.leftFlash.setFrame(0);
        }
        if (menuShown && attackFromRight) {
          // Plays the sound on steps 3, 11 and 19.
          if (animStep < 24 && animStep % 8 == 3) {
            Resources.playSound(3);
          }
        }
        if (!attackFromRight && animStep == 3) {
          rightFlashVisible = true;
          Resources.rightFlash.setFrame(0);
        }
        if (menuShown && !attackFromRight) {
          // Plays the sound on steps 4, 19 and 34.
          if (animStep < 45 && animStep % 15 == 4) {
            Resources.playSound(2);
          }
        }
        // Hides the side flashes three steps before the sequence ends.
        if (animStep + 4 == robotSprite.getFrameSequenceLength()) {
          rightFlashVisible = leftFlashVisible = false;
        }
        robotSprite.nextFrame();
        gunnerSprite.nextFrame();

        Resources.leftFlash.nextFrame();
        Resources.rightFlash.nextFrame();

        animStep ++;
        return true;
      }

      // While idle, a new duel can start only on frames that are multiples of 10, and only after
      // at least 2 seconds have passed since the last one ended.
      if (MainCanvas.frameCounter % 10 == 0 && lastToggleTime + 2000L < System.currentTimeMillis()) {
        attackFromRight = !attackFromRight;
        setAnimationFrames(attackFromRight);
        animStep = 0;
        animating = true;
      }
    }
    return false;
  }

  private void setAnimationFrames(boolean attackFromRight) {
    int index = 0;
    if (attackFromRight) { //робот стреляет в гансмена (робот должен скакать)
      // The 43 steps are 1 opening step, 3 rounds of 8, 3 steps, 13 steps and 2 closing steps.
      // Both arrays have to be the same length so the two sprites stay in step.
      int[] mainFrames = new int[43];
      int[] alphaFrames = new int[43];

      mainFrames[index] = 0;
      alphaFrames[index] = 4;
      index++;

      for (int i = 0; i < 3; i++)
      {
        int row = 3 + AppUtils.sign(i - 1) - 1;
        for (int step = 0; step < 8; step++) {
          // In each round of 8, steps 2 and 5 use the second tile of the row and the other steps
          // use the first.
          if ((step + 1) % 3 != 0) {
            mainFrames[index] = Resources.tileFrames[row * 3];
          } else {
            mainFrames[index] = Resources.tileFrames[row * 3 + 1];
          }
          // The gunner shows frame 1 on steps 3 and 6, frame 2 on steps 4 and 7, and frame 0 on
          // the rest.
          alphaFrames[index] = (step > 2 && step % 3 != 2) ? step % 3 + 1 : 0;
          index++;
        }
      }

      for (int i = 0; i < 3; i++) {
        mainFrames[index] = Resources.tileFrames[6 + (i == 2 ? 2 : 0)];
        alphaFrames[index] = 0;
        index++;
      }

      for (int i = 0; i < 13; i++) {
        mainFrames[index] = Resources.tileFrames[6];
        alphaFrames[index] = i % 3;
        index++;
      }

      for (int i = 0; i < 2; i++) {
        mainFrames[index] = 0;
        alphaFrames[index] = 3 + i;
        index++;
      }

      robotSprite.setFrameSequence(mainFrames);
      gunnerSprite.setFrameSequence(alphaFrames);

    }
    else { //гансмен стреляет в робота (гансмен скачет)
      // The length is 2 opening steps, three passes over sequenceD, 1 step and 2 closing steps,
      // which is 3 × length + 5.
      int[] gunnerFrames = new int[Resources.sequenceD.length * 3 + 5];
      int[] robotFrames = new int[gunnerFrames.length];

      gunnerFrames[index] = 0;
      robotFrames[index] = 4;
      index++;
      gunnerFrames[index] = 0;
      robotFrames[index] = 0;
      index++;

      for (int k = 0; k < 3; k++)
        for (int i = 0; i < Resources.sequenceD.length; i++) {
          gunnerFrames[index] = Resources.sequenceD[i];
          // While the gunner plays sequenceD, the robot alternates between frames 2 and 1,
          // starting with 2.
          robotFrames[index] = (i + 1) % 2 + 1;
          index++;
        }

      gunnerFrames[index] = 0;
      robotFrames[index] = 0;
      index++;

      for (int i = 0; i < 2; i++) {
        gunnerFrames[index] = 0;
        robotFrames[index] = 3 + i;
        index++;
      }

      gunnerSprite.setFrameSequence(gunnerFrames);
      robotSprite.setFrameSequence(robotFrames);
    }
  }
}
