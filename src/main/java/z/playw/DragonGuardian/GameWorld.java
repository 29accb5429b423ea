package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.Frame;
import z.playw.j2me.util.ResourceLoader;

public final class GameWorld {

    private boolean paused;
    private boolean hudVisible;
    private boolean overlayVisible;
    private boolean whiteFlash;
    private boolean exitRequested;
    public ScriptRunner scriptRunner = new ScriptRunner();
    public static Image background;
    public Animation playerUi;
    private int hpBarWidth;
    private int expBarWidth;
    public boolean barFilled;
    public boolean scrolling;
    public static Sprite[] entities;
    public static Sprite[] projectiles; // đạn
    public static Sprite[] effects;
    public static Sprite[] overlays;
    public Animation heroBody;
    public Animation heroWeapon;
    public Animation heroPose;
    public Animation enemySprite01;
    public Animation enemySprite02;
    public Animation enemySprite03;
    public Animation enemySprite04;
    public Animation enemySprite04_1;
    public Animation enemySprite05;
    public Animation enemySprite06;
    public Animation enemySprite07;
    public Animation enemySprite08;
    public Animation enemySprite09;
    public Animation enemySprite10;
    public Animation enemySprite12;
    public Animation digitFont;
    public Animation boss1Sprite;
    public Animation bossFire;
    public Animation boss3Sprite;
    public Animation boss4Sprite;
    public Animation boss5Sprite;
    public Animation boss6Sprite;
    public Animation boss2Sprite;
    public Animation boss7Sprite;
    public Animation bulletSprite;
    public Animation enemy05FireSprite;
    public Animation fire01Sprite;
    public Animation fire02Sprite;
    public Animation fire03Sprite;
    public Animation dandanSprite;
    public Animation boss5_1Sprite;
    public Animation boss7FireSprite;
    public Animation mofaSprite;
    public Animation xueSprite;
    public Animation explosion00;
    public Animation explosion01;
    public Animation explosion02;
    public Animation hunSprite;
    public Animation leiSprite;
    public Animation tsSprite;
    public Animation bloodSprite;
    public Animation tanHaoSprite;
    public Animation stoneSprite;
    public Animation frameSprite;
    public Animation levelUpSprite;
    public Animation levelUpLineSprite;
    public Animation hitsSprite;
    public Animation bonusSprite;
    public Animation powerUpSprite;
    public Animation shieldSprite;
    public Animation dialogFrame;
    public Engine canvas = null;
    private int unitScrollSpeed = 0;
    private int scrollPos = 0;
    private int scrollSpeed = 0;
    private boolean scrollStopped;
    public static int pressedKey = -1; // last pressed key bit, -1 when no key is held
    public static int keyState = 0; // bitmask of held keys
    public static int keyEvent = 0; // key released during this frame
    private long frameTime = 0;
    private int playerIndex = 0;
    public static Graphics screenGraphics;
    public static int[][] spawnTable = new int[30][5];
    private boolean inDialog = false;
    private int dialogId = -1;
    private int dialogIndex = -1;
    private short[][] wrappedText;
    private int textScroll = 0;

    public static Sprite[] getProjectiles() {
        return GameWorld.projectiles;
    }

    public GameWorld(Engine engine) {
        canvas = engine;
    }

    public final void loadSprites(int index, int resourceId) {
        switch (resourceId) {
            case 0:
                GameWorld.entities = new Sprite[50];
                GameWorld.projectiles = new Sprite[50];
                GameWorld.effects = new Sprite[50];
                GameWorld.overlays = new Sprite[10];
                break;
            case 1:
                if (GameWorld.hasAsset(index, "boss3.aej")) {
                    boss3Sprite = new Animation(ResourceLoader.getInstance().loadData("boss3.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "boss1.aej")) {
                    boss1Sprite = new Animation(ResourceLoader.getInstance().loadData("boss1.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "boss4.aej")) {
                    boss4Sprite = new Animation(ResourceLoader.getInstance().loadData("boss4.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "boss5.aej")) {
                    boss5Sprite = new Animation(ResourceLoader.getInstance().loadData("boss5.aej") ,0, false);
                    boss5_1Sprite = new Animation(ResourceLoader.getInstance().loadData("boss5_1.aej") ,0, false);
                }
                break;
            case 2:
                if (GameWorld.hasAsset(index, "boss6.aej")) {
                    boss6Sprite = new Animation(ResourceLoader.getInstance().loadData("boss6.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "boss2.aej")) {
                    boss2Sprite = new Animation(ResourceLoader.getInstance().loadData("boss2.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "boss7.aej")) {
                    boss7Sprite = new Animation(ResourceLoader.getInstance().loadData("boss7.aej") ,0, false);
                    boss7FireSprite = new Animation(ResourceLoader.getInstance().loadData("boss7_fire.aej") ,0, false);
                }
                break;
            case 3:
                if (GameWorld.hasAsset(index, "enemy01.aej")) {
                    enemySprite01 = new Animation(ResourceLoader.getInstance().loadData("enemy01.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy02.aej")) {
                    enemySprite02 = new Animation(ResourceLoader.getInstance().loadData("enemy02.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy03.aej")) {
                    enemySprite03 = new Animation(ResourceLoader.getInstance().loadData("enemy03.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy04.aej")) {
                    enemySprite04 = new Animation(ResourceLoader.getInstance().loadData("enemy04.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy04_1.aej")) {
                    enemySprite04_1 = new Animation(ResourceLoader.getInstance().loadData("enemy04_1.aej") ,0, false);
                }
                break;
            case 4:
                if (GameWorld.hasAsset(index, "enemy05.aej")) {
                    enemySprite05 = new Animation(ResourceLoader.getInstance().loadData("enemy05.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy06.aej")) {
                    enemySprite06 = new Animation(ResourceLoader.getInstance().loadData("enemy06.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy07.aej")) {
                    enemySprite07 = new Animation(ResourceLoader.getInstance().loadData("enemy07.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy08.aej")) {
                    enemySprite08 = new Animation(ResourceLoader.getInstance().loadData("enemy08.aej") ,0, false);
                }
                break;
            case 5:
                heroBody = new Animation(ResourceLoader.getInstance().loadData("heroBody.aej") ,0, false);
                heroWeapon = new Animation(ResourceLoader.getInstance().loadData(new StringBuffer().append("heroWeapon").append(Engine.equipment[Guardian.currentStage][8]).append(".aej").toString()) ,0, false);
                heroPose = new Animation(ResourceLoader.getInstance().loadData("hero1.aej") ,0, true);
                GameWorld.entities[0] = new Guardian();
                GameWorld.entities[0].side = 0;
                GameWorld.entities[0].anim = heroBody;
                break;
            case 6:
                bulletSprite = new Animation(ResourceLoader.getInstance().loadData("bullet.aej") ,0, false);
                enemy05FireSprite = new Animation(ResourceLoader.getInstance().loadData("enemy05_fire.aej") ,0, false);
                fire01Sprite = new Animation(ResourceLoader.getInstance().loadData("fire01.aej") ,0, false);
                fire02Sprite = new Animation(ResourceLoader.getInstance().loadData("fire02.aej") ,0, false);
                fire03Sprite = new Animation(ResourceLoader.getInstance().loadData("fire03.aej") ,0, false);
                dandanSprite = new Animation(ResourceLoader.getInstance().loadData("dandan.aej") ,0, false);
                break;
            case 7:
                tsSprite = new Animation(ResourceLoader.getInstance().loadData("TS.aej") ,0, false);
                bloodSprite = new Animation(ResourceLoader.getInstance().loadData("blood.aej") ,0, false);
                break;
            case 8:
                digitFont = new Animation(ResourceLoader.getInstance().loadData("enemy_font.aej") ,0, false);
                bossFire = new Animation(ResourceLoader.getInstance().loadData("boss_fire.aej") ,0, false);
                break;
            case 9:
                explosion00 = new Animation(ResourceLoader.getInstance().loadData("boom00.aej") ,0, false);
                explosion01 = new Animation(ResourceLoader.getInstance().loadData("boom01.aej") ,0, false);
                explosion02 = new Animation(ResourceLoader.getInstance().loadData("boom02.aej") ,0, false);
                break;
            case 10:
                scriptRunner.load(ResourceLoader.getInstance().loadData(new StringBuffer().append("lv").append(index).append(".dat").toString()));
                break;
            case 11:
                hunSprite = new Animation(ResourceLoader.getInstance().loadData("hun.aej") ,0, true);
                break;
            case 12:
                if (Guardian.selectedSkill == 0) {
                    mofaSprite = new Animation(ResourceLoader.getInstance().loadData("mofa.aej"), 0, false);
                }
                if (Guardian.selectedSkill == 1) {
                    xueSprite = new Animation(ResourceLoader.getInstance().loadData("xue.aej"), 0, false);
                }
                if (Guardian.selectedSkill == 3) {
                    leiSprite = new Animation(ResourceLoader.getInstance().loadData("lei.aej"), 0, false);
                }
                break;
            case 13:
                if (GameWorld.hasAsset(index, "Stone.aej")) {
                    stoneSprite = new Animation(ResourceLoader.getInstance().loadData("Stone.aej") ,0, false);
                    tanHaoSprite = new Animation(ResourceLoader.getInstance().loadData("TanHao.aej") ,0, false);
                }
                frameSprite = new Animation(ResourceLoader.getInstance().loadData("kuang.aej") ,0, false);
                break;
            case 14:
                levelUpSprite = new Animation(ResourceLoader.getInstance().loadData("LevelUp.aej") ,0, false);
                levelUpLineSprite = new Animation(ResourceLoader.getInstance().loadData("Levelup_line.aej") ,0, false);
                break;
            case 15:
                hitsSprite = new Animation(ResourceLoader.getInstance().loadData("Hits.aej") ,0, false);
                break;
            case  16:
                bonusSprite = new Animation(ResourceLoader.getInstance().loadData("BONUS.aej") ,0, false);
                break;
            case 17:
                powerUpSprite = new Animation(ResourceLoader.getInstance().loadData("PowerUp.aej") ,0, false);
                break;
            case 20:
                shieldSprite = new Animation(ResourceLoader.getInstance().loadData("dun.aej") ,0, false);
                break;
            case 22:
                if (GameWorld.hasAsset(index, "enemy09.aej")) {
                    enemySprite09 = new Animation(ResourceLoader.getInstance().loadData("enemy09.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy10.aej")) {
                    enemySprite10 = new Animation(ResourceLoader.getInstance().loadData("enemy10.aej") ,0, false);
                }
                if (GameWorld.hasAsset(index, "enemy12.aej")) {
                    enemySprite12 = new Animation(ResourceLoader.getInstance().loadData("enemy12.aej") ,0, false);
                }
                break;
            case 23:
                {
                    int imageIndex = index;
                    if (index == 6) {
                        imageIndex = 2;
                    }
                    background = ResourceLoader.getInstance().loadImage(new StringBuffer().append("map0").append(imageIndex % 3).append(".png").toString());
                    break;
                }
            case 25:
                dialogFrame = new Animation(ResourceLoader.getInstance().loadData("kuang1.aej") ,0, false);
                break;
            case 41:
                playerUi = new Animation(ResourceLoader.getInstance().loadData("PlayerUI.aej") ,0, false);
                DragonUnit.resetEnemyBar();
                break;
            default:
                break;
        }
        Enemy.currentBoss = null;
    }

    public final void unloadSprites() {
        entities = null;
        projectiles = null;
        effects = null;
        overlays = null;
        background = null;
        playerUi = null;
        heroBody = null;
        heroWeapon = null;
        heroPose = null;
        bulletSprite = null;
        enemy05FireSprite = null;
        fire01Sprite = null;
        fire02Sprite = null;
        fire03Sprite = null;
        dandanSprite = null;
        tsSprite = null;
        bloodSprite = null;
        digitFont = null;
        bossFire = null;
        explosion00 = null;
        explosion01 = null;
        explosion02 = null;
        scriptRunner.unload();
        hunSprite = null;
        mofaSprite = null;
        xueSprite = null;
        leiSprite = null;
        stoneSprite = null;
        tanHaoSprite = null;
        frameSprite = null;
        levelUpSprite = null;
        levelUpLineSprite = null;
        hitsSprite = null;
        bonusSprite = null;
        shieldSprite = null;
        enemySprite01 = null;
        enemySprite02 = null;
        enemySprite03 = null;
        enemySprite04 = null;
        enemySprite04_1 = null;
        enemySprite05 = null;
        enemySprite06 = null;
        enemySprite07 = null;
        enemySprite08 = null;
        enemySprite09 = null;
        enemySprite10 = null;
        enemySprite12 = null;
        boss3Sprite = null;
        boss1Sprite = null;
        boss4Sprite = null;
        boss5Sprite = null;
        boss5_1Sprite = null;
        boss6Sprite = null;
        boss2Sprite = null;
        boss7Sprite = null;
        boss7FireSprite = null;
        Enemy.currentBoss = null;
    }

    public static void resetKeys() {
        pressedKey = -1;
        keyState = 0;
        keyEvent = 0;
    }

    public static void releaseKey(char variable) {
        switch (variable) {
            case '\0': {
                keyState &= ~0x8000;
                GameWorld.keyEvent = 0x8000;
                break;
            }
            case '\u0001': {
                keyState &= ~0x4000;
                GameWorld.keyEvent = 0x4000;
                break;
            }
            case '\u0002':
            case '5': {
                keyState &= ~0x200;
                GameWorld.keyEvent = 0x200;
                break;
            }
            case '\u0003':
            case '4': {
                keyState &= ~0x100;
                GameWorld.keyEvent = 256;
                break;
            }
            case '\u0004':
            case '6': {
                keyState &= ~0x400;
                GameWorld.keyEvent = 1024;
                break;
            }
            case '\u0005':
            case '2': {
                keyState &= ~0x40;
                GameWorld.keyEvent = 0x40;
                break;
            }
            case '\u0006':
            case '8': {
                keyState &= ~0x1000;
                GameWorld.keyEvent = 0x1000;
                break;
            }
            case '#': {
                keyState &= ~0x10000;
                GameWorld.keyEvent = 0x10000;
                break;
            }
            case '*': {
                keyState &= ~0x20000;
                GameWorld.keyEvent = 0x20000;
                break;
            }
            case '0': {
                keyState &= ~0x10;
                GameWorld.keyEvent = 16;
                break;
            }
            case '1': {
                keyState &= ~0x20;
                GameWorld.keyEvent = 32;
                break;
            }
            case '3': {
                keyState &= ~0x80;
                GameWorld.keyEvent = 128;
                break;
            }
            case '7': {
                keyState &= ~0x800;
                GameWorld.keyEvent = 2048;
                break;
            }
            case '9': {
                keyState &= ~0x2000;
                GameWorld.keyEvent = 8192;
                break;
            }
            default: {
                break;
            }
        }
        // fall back to a direction key that is still held
        if (GameWorld.keyState != 0) {
            if ((GameWorld.keyState & 0x100) != 0) {
                pressedKey = 0x100;
            } else if ((GameWorld.keyState & 0x400) != 0) {
                pressedKey = 0x400;
            } else if ((GameWorld.keyState & 0x40) != 0) {
                pressedKey = 0x40;
            } else if ((GameWorld.keyState & 0x1000) != 0) {
                pressedKey = 0x1000;
            } else if ((GameWorld.keyState & 0x200) != 0) {
                pressedKey = 0x200;
            } else if ((GameWorld.keyState & 0x10) != 0) {
                pressedKey = 16;
            } else {
                pressedKey = -1;
            }
        } else {
            pressedKey = -1;
        }
    }

    public static void pressKey(char variable) {
        switch (variable) {
            case 0: {
                pressedKey = 0x8000;
                keyState |= 0x8000;
                break;
            }
            case 1: {
                pressedKey = 0x4000;
                keyState |= 0x4000;
                break;
            }
            case '5':
            case '\2': {
                pressedKey = 0x200;
                keyState |= 0x200;
                break;
            }
            case '4':
            case 0x3: {
                pressedKey = 256;
                keyState |= 256;
                break;
            }
            case '6':
            case 0x4: {
                pressedKey = 1024;
                keyState |= 1024;
                break;
            }
            case '2':
            case '\5': {
                pressedKey = 64;
                keyState |= 64;
                break;
            }
            case '8':
            case '\6': {
                pressedKey = 0x1000;
                keyState |= 0x1000;
                break;
            }
            case '#': {
                pressedKey = 0x10000;
                keyState |= 0x10000;
                break;
            }
            case '*': {
                pressedKey = 0x20000;
                keyState |= 0x20000;
                break;
            }
            case '0':{
                pressedKey = 0x10;
                keyState |= 0x10;
                break;
            }
            case '1':{
                pressedKey = 0x20;
                keyState |= 0x20;
                break;
            }
            case '3': {
                pressedKey = 0x80;
                keyState |= 0x80;
                break;
            }
            case '7': {
                pressedKey = 0x800;
                keyState |= 0x800;
                break;
            }
            case '9': {
                pressedKey = 0x2000;
                keyState |= 0x2000;
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void restart() {
        long currentTime = this.currentTime();
        for(int i = 0; i < GameWorld.entities.length; i++)
            if(GameWorld.entities[i] != null)
                GameWorld.entities[i].spawn(currentTime, GameWorld.entities[i].side);
        for(int i = 0; i < Engine.slotTable.length; i++)
            for(int j = 0; j < Engine.slotTable[i].length; j++)
                Engine.slotTable[i][j] = -1;

        setExitRequested(false);
        setScrollPos(0);
        setScrollSpeed(0);
        setUnitScrollSpeed(0);
        resetKeys();
        setScrollStopped(false);
        paused = false;
        hudVisible = false;
        overlayVisible = false;
        setInDialog(false, currentTime);
        dialogId = -1;
        dialogIndex = -1;
        setWhiteFlash(false);
        Engine.timeScale = 1;
    }

    public final void update(long frameTime) {
        this.frameTime = frameTime;
        if (GameWorld.pressedKey == 16384) {
            canvas.openPauseMenu();
            return;
        }

        else {
            long currentTime;
            currentTime = this.currentTime();
            if (this.inDialog) {
                // each key press scrolls the dialog two lines, then moves to the next line of the script
                if (GameWorld.keyEvent == 0x200) {
                        if (this.textScroll < this.wrappedText.length - 2) {
                            this.textScroll += 2;
                        } else {
                            this.dialogIndex++;
                            if (this.dialogIndex >= StageScript.dialogs[this.dialogId].length) {
                                this.setInDialog(false, currentTime);
                            } else {
                                Frame textArea = dialogFrame.getFrame(0, 0L, false, 0);
                                wrappedText = Engine.font.wrap(Engine.texts[StageScript.dialogs[this.dialogId][this.dialogIndex][1]].toCharArray(), 240 - textArea.left * 2);
                                this.textScroll = 0;
                            }
                        }
                }
            } else {
                Guardian.shiftWaveStart(this.getFrameTime());
            }
            scriptRunner.update(this.getFrameTime(), currentTime, GameWorld.entities, this);

            for(int i = 0; i < GameWorld.entities.length; i++) {
                if (GameWorld.entities[i]  == null || !GameWorld.entities[i].isActive()) continue;
                GameWorld.entities[i].update(currentTime,GameWorld.entities,this);
            }
            for(int i = 0; i < GameWorld.projectiles.length; i++) {
                if  (GameWorld.projectiles[i]  == null || !GameWorld.projectiles[i].isActive()) {
                    continue;
                }
                GameWorld.projectiles[i].update(currentTime,GameWorld.entities,this);
            }
            for(int i = 0; i < GameWorld.overlays.length; i++) {
                if  (GameWorld.overlays[i]  == null || !GameWorld.overlays[i].isActive()) {
                    continue;
                }
                GameWorld.overlays[i].update(currentTime,GameWorld.entities,this);
            }
            for(int i = 0; i < GameWorld.effects.length; i++) {
                if  (GameWorld.effects[i]  == null || !GameWorld.effects[i].isActive()) {
                    continue;
                }
                GameWorld.effects[i].update(currentTime,GameWorld.entities,this);
            }
            getHero().clampPosition(currentTime, GameWorld.entities);
            if (this.exitRequested) {
                if (Engine.gameMode != 5) {
                    canvas.stopSounds();
                    canvas.releaseGame();
                    canvas.setState((byte) 8);
                    canvas.menuCursor = 0;
                    Engine.menuPage = 1;
                } else {
                    Engine.advanceStage();
                    canvas.saveRecord();
                    Engine.gameMode = 6;
                    canvas.savedHp = this.getHero().getHp();
                    canvas.savedPower = this.getHero().getCharge();
                    canvas.stopSounds();
                    canvas.loadMenu();
                    canvas.setState((byte) 2);
                    canvas.setSubState((byte) 0, Engine.now);
                }
            }
        }
        GameWorld.keyEvent = 0;
    }

    public final Guardian getHero() {
        if (GameWorld.entities == null) {
            return null;
        }
        if (GameWorld.entities[this.playerIndex] != null && GameWorld.entities[this.playerIndex].isActive() && GameWorld.entities[this.playerIndex].side == 0) {
            return (Guardian) GameWorld.entities[this.playerIndex];
        }
        for(int i = GameWorld.entities.length - 1; i >= 0; --i) {
            if (GameWorld.entities[i] != null && GameWorld.entities[i].isActive() && GameWorld.entities[i].side == 0) {
                this.playerIndex = i;
                return (Guardian)GameWorld.entities[i];
            }
        }
        return null;
    }

    private long currentTime() {
        return Engine.now - canvas.startTime;
    }

    private void paintHud(Graphics graphics, long time) {
        paintStatusPanel(graphics, time);
        paintTimerBar(graphics, time);
        paintBossBar(graphics, time);
    }

    private void paintBossBar(Graphics graphics, long time) {
        if(Enemy.currentBoss != null && Enemy.currentBoss.isActive()) {
            Frame leftCap = playerUi.getFrame(3, 0L, true, 3);
            Frame rightCap = playerUi.getFrame(4, 0L, true, 3);
            int segment = Enemy.currentBoss.getMaxHp() / 3;
            int layer = Enemy.currentBoss.getHp() / segment;
            int target = Enemy.currentBoss.getHp() % segment * 210 / segment;
            if(this.hpBarWidth < target && !this.barFilled) {
                this.setHpBarWidth(this.hpBarWidth + 5);
                if(this.hpBarWidth >= target) {
                    this.setHpBarWidth(target);
                }
            } else {
                this.setHpBarWidth(target);
            }
            if(this.expBarWidth < 210) {
                this.setExpBarWidth(this.expBarWidth + 5);
                if(this.expBarWidth >= 210) {
                    this.setExpBarWidth(210);
                }
            } else {
                this.barFilled = true;
                this.setExpBarWidth(210);
            }

            int frameWidth;
            if((frameWidth = this.expBarWidth) < leftCap.width + rightCap.width) {
                frameWidth = leftCap.width + rightCap.width;
            }

            int tileWidth = playerUi.getWidth(5, 0);
            // the previous layer's colour shows behind the current one
            if(layer > 0) {
                graphics.setColor(WaveData.colors[layer - 1]);
                graphics.fillRect(15 + leftCap.left, 295 + leftCap.top, frameWidth, leftCap.height);
            }

            if(layer >= WaveData.colors.length - 1) {
                layer = WaveData.colors.length - 1;
            }

            graphics.setColor(WaveData.colors[layer]);
            graphics.fillRect(15 + leftCap.left, 295 + leftCap.top, this.hpBarWidth, leftCap.height);

            for(int x = 0; x < frameWidth - (leftCap.width + rightCap.width); x += tileWidth) {
                playerUi.draw(graphics, 5, time, 15 + leftCap.width + x, 295, true);
            }

            playerUi.draw(graphics, 3, time, 15, 295, true);
            playerUi.draw(graphics, 4, time, 15 + frameWidth, 295, true);
        }

    }

    private void paintTimerBar(Graphics graphics, long time) {
        if(Enemy.bossBarTime != -1L && time - Enemy.bossBarTime <= 1000L) {
            int frameIndex;
            if(Enemy.bossDefeated == 0) {
                frameIndex = 1;
            } else {
                frameIndex = 2;
            }

            int x = 240 - playerUi.getWidth(1, 0) - 2;
            playerUi.draw(graphics, frameIndex, time, x, 36, true);
            Frame bar = playerUi.getFrame(1, 0L, true, 2);
            int fill = Enemy.bossHealthPct * bar.width / 100;
            graphics.setColor(16776960);
            graphics.fillRect(x + bar.left, 36 + bar.top, fill, bar.height);
        }

    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(-2241400);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + 2, x + width, y + 2);
        graphics.drawLine(x, y + height - 3, x + width, y + height - 3);
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
    }

    private void paintStatusPanel(Graphics graphics, long time) {
        playerUi.draw(graphics, 0, time, 0, 0, true);
        int leftWidth = playerUi.getWidth(0, 0);
        int rightWidth = playerUi.getWidth(31, 0);
        drawPanel(graphics, leftWidth, 0, 240 - leftWidth - rightWidth, playerUi.getHeight(0, 0) - 6);
        playerUi.draw(graphics, 31, time, 240 - rightWidth, 0, true);
        int digitWidth = playerUi.getWidth(8, 0);
        int levelWidth = playerUi.getWidth(28, 0) + digitWidth * 2 + 2;
        int smallDigitWidth = playerUi.getWidth(18, 0);
        int counterWidth = playerUi.getWidth(7, 0) + smallDigitWidth * 5 + (rightWidth >> 1);
        int barEndWidth = playerUi.getWidth(33, 0);
        int barEndX = 240 - levelWidth - counterWidth - barEndWidth;
        int barWidth = barEndX - leftWidth;
        Engine.drawStretched(graphics, this.playerUi, 32, leftWidth, 0, barWidth, true);
        Frame hpFrame = playerUi.getFrame(32, 0L, true, 0);
        Frame powerFrame = playerUi.getFrame(32, 0L, true, 1);
        int hpFill = this.getHero().getHp() * barWidth / this.getHero().getMaxHp();
        graphics.setColor(16776960);
        graphics.fillRect(0 + hpFrame.left + leftWidth, 0 + hpFrame.top, hpFill, hpFrame.height);
        int powerFill = this.getHero().getCharge() * barWidth / 100;
        graphics.setColor(255);
        graphics.fillRect(0 + powerFrame.left + leftWidth, 0 + powerFrame.top, powerFill, powerFrame.height);
        playerUi.draw(graphics, 33, time, barEndX, 0, true);
        int levelIconX = barEndX + barEndWidth + 1;
        int levelNumberX = levelIconX + playerUi.getWidth(28, 0);
        this.getHero();
        Engine.drawNumber(graphics, Guardian.getHeroLevel() + 1, levelNumberX, 18 - (playerUi.getHeight(8, 0) >> 1), 0, this.playerUi, 8, true);
        int iconX = levelNumberX - playerUi.getWidth(28, 0);
        if(this.getHero().getState() == 8) {
            playerUi.draw(graphics, 29, time, iconX, 18 - (playerUi.getHeight(28, 0) >> 1), true);
        } else {
            playerUi.draw(graphics, 28, time, iconX, 18 - (playerUi.getHeight(28, 0) >> 1), true);
        }

        int counterX = 240 - counterWidth;
        playerUi.draw(graphics, 6, time, counterX, 18 + (18 - playerUi.getHeight(6, 0) >> 1) - 2, true);
        int goldX = 240 - (rightWidth >> 1) - smallDigitWidth * 5;
        this.getHero();
        Engine.drawNumber(graphics, Guardian.getCoins(), goldX, 18 + (18 - playerUi.getHeight(18, 0) >> 1) - 2, 0, this.playerUi, 18, true);
        playerUi.draw(graphics, 7, time, counterX, (18 - playerUi.getHeight(7, 0) >> 1) + 2, true);
        int scoreX = 240 - (rightWidth >> 1) - smallDigitWidth * 5;
        this.getHero();
        Engine.drawNumber(graphics, Guardian.getScore(), scoreX, (18 - playerUi.getHeight(18, 0) >> 1) + 2, 0, this.playerUi, 18, true);
    }

    public final void render(Graphics graphics) {
        long time = this.currentTime();
        int offsetX = 0;
        int offsetY = 0;
        if(this.isPaused()) {
            offsetX = FixedTrig.randomInt(-1, 1);
            offsetY = FixedTrig.randomInt(-1, 1);
            if(offsetX < 0) {
                offsetX -= 2;
            } else {
                offsetX += 2;
            }

            if(offsetY < 0) {
                offsetY -= 2;
            } else {
                offsetY += 2;
            }

            graphics.translate(offsetX, offsetY);
        }

        screenGraphics = graphics;
        this.paintBackground();
        if(this.isHudVisible()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            for(int i = GameWorld.entities.length - 1; i >= 0; --i) {
                if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive()) {
                    GameWorld.entities[i].draw(graphics, time);
                }
            }
        }

        if(this.isOverlayVisible() || this.isWhiteFlash()) {
            graphics.setColor(16777215);
            if(this.isOverlayVisible()) {
                graphics.fillRect(0, 0, 240, 320);
            }

            for(int i = GameWorld.entities.length - 1; i >= 0; --i) {
                if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive()) {
                    GameWorld.entities[i].draw(graphics, time);
                }
            }

            if(this.isWhiteFlash()) {
                graphics.fillRect(0, 0, 240, 320);
            }
            this.setOverlayVisible(false);
            this.setWhiteFlash(false);
        }

        this.getHero().draw(graphics, time);

        for(int i = 0; i < GameWorld.projectiles.length; ++i) {
            if(GameWorld.projectiles[i] != null && GameWorld.projectiles[i].isActive()) {
                GameWorld.projectiles[i].draw(graphics, time);
            }
        }

        for(int i = 0; i < GameWorld.overlays.length; ++i) {
            if(GameWorld.overlays[i] != null && GameWorld.overlays[i].isActive()) {
                GameWorld.overlays[i].draw(graphics, time);
            }
        }

        for(int i = 0; i < GameWorld.effects.length; ++i) {
            if(GameWorld.effects[i] != null && GameWorld.effects[i].isActive()) {
                GameWorld.effects[i].draw(graphics, time);
            }
        }

        int hits;
        if((hits = this.getHero().getHits()) > 0) {
            int hitsWidth = hitsSprite.getWidth(0, 0);
            long sinceHit = time - this.getHero().getComboTime();
            int x;
            // the first hit slides the counter in over 200 ms
            if(this.getHero().getHits() == 1) {
                x = sinceHit > 200L ? hitsWidth : (int)(hitsWidth * sinceHit / 200L);
            } else {
                x = hitsWidth;
            }

            hitsSprite.draw(graphics, 0, time, x, 36, true);
            Frame onesFrame = hitsSprite.getFrame(0, 0L, true, 5);
            int onesX = x + onesFrame.left + (onesFrame.width >> 1);
            int onesY = 36 + onesFrame.top + (onesFrame.height >> 1);
            Frame tensFrame = hitsSprite.getFrame(0, 0L, true, 4);
            int tensX = x + tensFrame.left + (tensFrame.width >> 1);
            int tensY = 36 + tensFrame.top + (tensFrame.height >> 1);
            int ones = hits % 10;
            hitsSprite.draw(graphics, ones + 1, sinceHit, onesX, onesY, false);
            int tens;
            if((tens = hits / 10) > 0) {
                if(tens > 9) {
                    tens = 9;
                }

                hitsSprite.draw(graphics, tens + 1, sinceHit, tensX, tensY, false);
            }
        }

        if(this.isInDialog()) {
            drawPanel(graphics, 0, 0, 240, dialogFrame.getHeight(0, 0));
            dialogFrame.draw(graphics, 0, 0, 0, 0, true);
            dialogFrame.draw(graphics, 2, 0, 240 - dialogFrame.getWidth(2, 0), 0, true);
            Frame textArea = dialogFrame.getFrame(0, 0L, false, 0);
            Engine.font.drawLinesRange(graphics, Engine.texts[StageScript.dialogs[this.dialogId][this.dialogIndex][1]].toCharArray(), this.wrappedText, textArea.left, textArea.top, 240 - textArea.left * 2, 4, this.textScroll, 2);
            Frame arrowArea = dialogFrame.getFrame(2, 0L, false, 0);
            dialogFrame.draw(graphics, 4, time, arrowArea.left + 240 - dialogFrame.getWidth(2, 0), arrowArea.top, true);
            Frame nameArea = dialogFrame.getFrame(3, 0L, false, 0);
            // speaker text 83 gets its name box on the left, every other speaker on the right
            if(StageScript.dialogs[this.dialogId][this.dialogIndex][0] == 83) {
                dialogFrame.draw(graphics, 3, 0, 0, dialogFrame.getHeight(0, 0), false);
                Engine.font.drawText(graphics, Engine.texts[StageScript.dialogs[this.dialogId][this.dialogIndex][0]], nameArea.left, nameArea.top + dialogFrame.getHeight(0, 0), nameArea.width, nameArea.height, 17);
            } else {
                dialogFrame.draw(graphics, 3, 0, 240 - dialogFrame.getWidth(3, 0), dialogFrame.getHeight(2, 0), false);
                Engine.font.drawText(graphics, Engine.texts[StageScript.dialogs[this.dialogId][this.dialogIndex][0]], nameArea.left + 240 - dialogFrame.getWidth(3, 0), nameArea.top + dialogFrame.getHeight(2, 0), nameArea.width, nameArea.height, 17);
            }
        } else {
            this.paintHud(graphics, time);
        }

        if(this.isPaused()) {
            graphics.translate(-offsetX, -offsetY);
        }

    }

    private void paintBackground() {
        long time = this.currentTime();
        int[] clip = new int[4];
        Engine.saveClip(screenGraphics, clip);
        drawTiled(screenGraphics, -this.getScrollPixels(), 36);
        Engine.restoreClip(screenGraphics, clip);

        for(int i = GameWorld.entities.length - 1; i >= 0; --i) {
            if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive()) {
                GameWorld.entities[i].draw(screenGraphics, time);
            }
        }

        if(!this.isScrollStopped()) {
            scrollPos += scrollSpeed;
            while(this.getScrollPixels() < 0) {
                this.setScrollPos(this.getScrollPixels() + GameWorld.background.getWidth());
            }
            if(this.getScrollPixels() % GameWorld.background.getWidth() != this.getScrollPixels()) {
                this.setScrollPos(this.getScrollPixels() % GameWorld.background.getWidth());
            }
        }

    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isHudVisible() {
        return this.hudVisible;
    }

    public final void setHudVisible(boolean hudVisible) {
        this.hudVisible = hudVisible;
    }

    public static void stopProjectiles() {
        for (int i = 0; i < projectiles.length; i++) {
            if ((projectiles[i] != null) && (projectiles[i].isActive())) {
                projectiles[i].setActive(false);
            }
        }
    }

    public final boolean isOverlayVisible() {
        return this.overlayVisible;
    }

    public final void setOverlayVisible(boolean overlayVisible) {
        this.overlayVisible = overlayVisible;
    }

    public final void setHpBarWidth(int width) {
        this.hpBarWidth = width;
    }

    public final void setExpBarWidth(int width) {
        this.expBarWidth = width;
    }

    private void setScrollPos(int pos) {
        this.scrollPos = FixedTrig.toFixed(pos);
    }

    private  int getScrollPixels() {
        return FixedTrig.toInt(scrollPos);
    }

    public final void setUnitScrollSpeed(int speed) {
        this.unitScrollSpeed = speed;
    }

    public final int getUnitScrollSpeed() {
        if (this.isScrollStopped()) {
            return 0;
        } else {
            return this.unitScrollSpeed;
        }
    }

    public final void setScrollSpeed(int speed) {
        this.scrollSpeed = speed;
    }

    public final void setScrollStopped(boolean stopped) {
        this.scrollStopped = stopped;
    }

    public final boolean isScrollStopped() {
        return this.scrollStopped;
    }

    private static void drawTiled(Graphics graphics, int startX, int y) {
        int xstart = startX % background.getWidth();
        graphics.setClip(0, 0, 240, 320);
        for (; xstart < 240; xstart += background.getWidth()) {
            graphics.drawImage(background, xstart, y, 20);
        }
    }

    public final long getFrameTime() {
        return this.frameTime;
    }

    public final void setWhiteFlash(boolean whiteFlash) {
        this.whiteFlash = whiteFlash;
    }

    public final boolean isWhiteFlash() {
        return this.whiteFlash;
    }

    public final void setExitRequested(boolean exitRequested) {
        this.exitRequested = exitRequested;
    }

    private static boolean hasAsset(int stage, String assetName) {
        for(int i = 0; i < WaveData.enemyFiles[stage].length; ++i) {
            if(assetName.equals(WaveData.enemyFiles[stage][i])) {
                return true;
            }
        }

        return false;
    }

    public final void startDialog(int dialogId, long time) {
        this.setInDialog(true, time);
        this.dialogId = dialogId;
        this.dialogIndex = 0;
        Frame textArea = dialogFrame.getFrame(0, 0L, false, 0);
        this.wrappedText = Engine.font.wrap(Engine.texts[StageScript.dialogs[this.dialogId][this.dialogIndex][1]].toCharArray(), 240 - textArea.left * 2);
        this.textScroll = 0;
    }

    private void setInDialog(boolean inDialog, long currentTime) {
        this.inDialog = inDialog;
        boolean enable;
        if(this.inDialog) {
            stopProjectiles();
            this.getHero();
            enable = true;
        } else {
            stopProjectiles();
            this.getHero();
            enable = false;
        }

        Guardian.applyToEntities(enable, currentTime);
    }

    public final boolean isInDialog() {
        return this.inDialog;
    }

}
