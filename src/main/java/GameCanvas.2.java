import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: title menu, key handling, painting and the game loop.
public class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    public static GameMidlet midlet;
    /**
     * MIDP constants: monospace face, bold style, small size.
     */
    Font font = Font.getFont(32, 1, 8);
    public static int phase2 = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int charWidth;
    public static boolean loading = false;
    public static boolean busy2 = false;
    byte difficulty;
    byte phase;
    Image frameImage;
    int frame2 = 0;
    int cursor = 0;
    int pageIndex = 0;
    Image bg;
    boolean menuOpen2 = false;
    boolean startPending;
    int slideOffset;
    int menuState;
    int selectionPos;
    Image imgMap;
    Image imgTerrain;
    Image imgPanel;
    Image imgIcon;
    Image imgCursor;
    int[] prices = {50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000};
    String[] soldierNames = {"\u65b0\u5175", "\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6c34\u5175"};
    boolean repaintNeeded;
    public int frame;
    int enemyCursor;
    int cityMenuIndex;
    boolean subMenuOpen;
    int counter;
    boolean actionPending;
    boolean freeScroll;
    boolean actionActive;
    boolean cityView;
    boolean fieldView;
    Roamer[] generals;
    int eventIndex = -1;
    int battleResult = -1;
    int expGained = -1;
    int goldGained = -1;
    boolean needCollect;
    int cityIndex;
    int cameraX;
    int cooldown;
    boolean drawing;
    int battleOutcome;
    int cooldown2;
    int selectedCity;
    String message;
    int[][] progress;
    int choice;
    boolean commandMenu;

    public void keyPressed(int keyCode) {
        // Input is dropped while loading or busy2 is set; on the game screen it also waits for
        // cooldown to reach zero.
        if (loading || busy2) {
            return;
        }
        if (phase2 == 1) {
            this.handleMenuKey(keyCode);
        } else if (phase2 == 2 && this.cooldown <= 0) {
            if (this.cityView) {
                this.handleGameKey(keyCode);
            } else if (this.fieldView) {
                this.handleGameKey2(keyCode);
            } else {
                this.handleEditorKey(keyCode);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        int action = this.getGameAction(keyCode);
        // Only UP, LEFT, RIGHT and DOWN repeat on the title menu; a held FIRE does not trigger
        // again.
        if (phase2 == 1 && (action == 2 || action == 5 || action == 1 || action == 6)) {
            this.keyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (phase2 == 2 && !this.cityView && !this.fieldView && !this.actionPending && this.cityIndex >= 0) {
            // -abs makes moveState zero or negative whatever its sign was, so a second release
            // leaves it unchanged.
            this.generals[this.cityIndex].moveDirection = -Math.abs(this.generals[this.cityIndex].moveDirection);
            // The message is dropped on release only when no event or city menu is using it.
            if (this.message != null && this.eventIndex < 0 && this.cityMenuIndex < 0) {
                this.message = null;
            }
        }
    }

    public void paint(Graphics graphics) {
        // While loading, image fields may be null and drawing them would throw, so painting is
        // skipped.
        if (loading || busy2) {
            return;
        }
        graphics.setFont(this.font);
        // Font metrics need a Graphics, so they are measured once, on the first paint;
        // repaintNeeded marks that they are set.
        if (!this.repaintNeeded) {
            lineHeight = graphics.getFont().getHeight();
            charWidth = graphics.getFont().stringWidth("\u6309");
            // A font without this glyph reports width 0; 10 is used then so layouts built from
            // charWidth do not collapse.
            charWidth = charWidth == 0 ? charWidth + 10 : charWidth;
            this.repaintNeeded = true;
        }
        if (phase2 == 1) {
            this.drawIntro(graphics);
        } else if (phase2 == 2) {
            if (this.cityView) {
                this.paintBattle(graphics);
            } else if (this.fieldView) {
                this.paintCityView(graphics);
            } else {
                this.drawScene(graphics);
            }
        } else {
            this.drawScreen(graphics);
        }
    }

    public void run() {
        this.cursor = 0;
        this.frame2 = 0;
        this.pageIndex = 0;
        this.frame = 0;
        try {
            while (true) {
                if (!(loading || busy2)) {
                    if (phase2 == 0) {
                        this.repaint();
                    }
                    try {
                        // wait() may only be called while holding this object's monitor, so each
                        // frame's update and sleep run inside this block; a wait without it throws
                        // IllegalMonitorStateException, which ends the loop below.
                        synchronized (this) {
                            if (phase2 == 1) {
                                this.pageIndex = (this.pageIndex + 1) % 4;
                                if (!this.menuOpen2) {
                                    // The slide climbs by 4 per tick up to 40, then one more tick
                                    // opens the menu: from 0 that takes 11 ticks, from -40 after a
                                    // menu move it takes 21.
                                    if (this.slideOffset < 40) {
                                        this.slideOffset += 4;
                                    } else {
                                        this.menuOpen2 = true;
                                    }
                                }
                            } else if (phase2 == 2) {
                                if (this.cityView) {
                                    this.updatePlayer();
                                } else if (this.fieldView) {
                                    if (!(this.actionActive || this.eventIndex >= 0 || this.battleResult >= 0 || this.battleOutcome > 0)) {
                                        this.tickCountdown();
                                    }
                                } else if (!(this.actionPending || this.freeScroll || this.cityMenuIndex >= 0 || this.eventIndex >= 0 || this.battleResult >= 0 || this.expGained > 0 || this.goldGained > 0 || this.needCollect || this.battleOutcome > 0)) {
                                    this.tickWorld();
                                }
                            } else {
                                if (phase2 == 3 || phase2 == 4) {
                                    // Setup runs in 19 steps, frame2 0 to 18, one per tick with a
                                    // repaint between; true selects the phase 3 path, false the
                                    // phase 4 path.
                                    if (this.frame2 >= 0 && this.frame2 < 19) {
                                        this.initPhase(phase2 == 3, this.frame2);
                                    }
                                    ++this.frame2;
                                } else if (phase2 != 0) {
                                    ++this.frame2;
                                }
                                // Phase 9 loads background 4 once, when frame2 reaches 2.
                                if (phase2 == 9 && this.frame2 == 2) {
                                    this.loadBackground(4);
                                }
                                // In phase 0 the pause follows cursor and frame2; for example
                                // cursor 4 pauses 600 ms on frame 12 and 70 ms on every other
                                // frame.
                                if (phase2 == 0 && this.cursor == 2) {
                                    this.wait(450L);
                                } else if (phase2 == 0 && this.cursor == 3) {
                                    this.wait(200L);
                                } else if (phase2 == 0 && this.cursor == 4 && this.frame2 == 12) {
                                    this.wait(600L);
                                } else if (phase2 == 0 && this.cursor == 4) {
                                    this.wait(70L);
                                } else if (phase2 == 9 && this.frame2 == 16) {
                                    this.wait(400L);
                                } else if (phase2 == 9 && this.frame2 >= 10) {
                                    this.wait(50L);
                                } else {
                                    this.wait(30L);
                                }
                            }
                            // Holds the next repaint request back in 10 ms steps while drawing is
                            // set.
                            while (phase2 == 2 && this.drawing) {
                                this.wait(10L);
                            }
                            if (phase2 != 0) {
                                this.repaint();
                                if (!(phase2 == 3 || phase2 == 4 || phase2 == 5 || phase2 == 6)) {
                                    // Frame delay: city view 60 ms while cooldown2 runs, else 150;
                                    // field view 70; other game screen 30; phases 3 to 6 30; other
                                    // phases 100.
                                    if (phase2 == 2) {
                                        if (this.cityView) {
                                            if (this.cooldown2 > 0) {
                                                this.wait(60L);
                                            } else {
                                                this.wait(150L);
                                            }
                                        } else if (this.fieldView) {
                                            this.wait(70L);
                                        } else {
                                            this.wait(30L);
                                        }
                                    } else {
                                        this.wait(100L);
                                    }
                                } else {
                                    this.wait(30L);
                                }
                            }
                        }
                    }
                    catch (InterruptedException interruptedException) {
                        // an interrupted wait just starts the next frame
                    }
                }
            }
        }
        catch (IllegalMonitorStateException e) {
            // The thread ends here instead of restarting the loop.
            return;
        }
    }

    private void showHelp() {
        // The form is built only when none is set; while midlet.form exists, further help requests
        // do nothing.
        if (midlet.form == null) {
            // Command type 2 is Command.BACK; the midlet handles it as the form's listener.
            midlet.exitCommand = new Command("\u8fd4\u56de", 2, 0);
            midlet.form = new Form("\u5e2e\u52a9");
            midlet.form.append("\u6c49\u671d\u672b\u5e74\uff0c\u671d\u5ef7\u5ba6\u5b98\u5f53\u9053\uff0c\u671d\u7eb2\u4e0d\u6b63\uff0c\u6c11\u4e0d\u804a\u751f\uff0c\u5404\u5730\u8d77\u4e49\u7eb7\u7eb7\u800c\u8d77\u3002\u6240\u8c13\u4e71\u4e16\u51fa\u82f1\u96c4\uff0c\u5728\u8fd9\u5175\u8352\u9a6c\u4e71\u7684\u65f6\u4ee3\uff0c\u8c01\u80fd\u53f7\u4ee4\u7fa4\u96c4\uff0c\u7edf\u4e00\u5929\u4e0b\uff0c\u662f\u4f60\u5417\uff1f\n");
            midlet.form.append("\u6e38\u620f\u5f00\u59cb\uff0c\u4f60\u62e5\u6709\u4e00\u5ea7\u57ce\u6c60\uff0c\u53ef\u4ee5\u5efa\u9020\u6216\u5347\u7ea7\u5404\u79cd\u57fa\u7840\u8bbe\u65bd\uff1a\u8bae\u4e8b\u6240\u2014\u6bcf\u6708\u53ef\u5f81\u7a0e50\u9ec4\u91d1\uff1b\u52df\u5175\u5904-\u6bcf\u6708\u53ef\u4ee5\u83b7\u5f9720\u65b0\u5175\uff1b\u70bc\u94c1\u5382-\u5236\u9020\u94e0\u7532\uff0c\u4f7f\u65b0\u5175\u6210\u4e3a\u6b65\u5175\uff1b\u6728\u6750\u5382-\u5236\u9020\u5f13\u7bad\uff0c\u5c06\u65b0\u5175\u8bad\u7ec3\u6210\u5f13\u5175\uff1b\u755c\u7267\u573a-\u751f\u4ea7\u9a6c\u5339\uff0c\u8bad\u7ec3\u9a91\u5175\uff1b\u7ec7\u5e03\u5382-\u5236\u9020\u6c34\u670d\uff0c\u8bad\u7ec3\u6c34\u5175\uff1b\u96c6\u5e02\u548c\u8d38\u6613\u5e02\u573a-\u7528\u4e8e\u8d38\u6613\u5e76\u4ea4\u7eb3\u7a0e\u91d1\u3002\n");
            midlet.form.append("\u5982\u679c\u57ce\u6c60\u91cc\u6ca1\u6709\u82f1\u96c4\uff0c\u53ef\u4ee5\u5230\u9152\u9986\u91cc\u62db\u52df\u3002\u6bcf\u4e2a\u82f1\u96c4\u5177\u6709\u667a\u529b\u3001\u6b66\u529b\u3001\u7edf\u5fa1\u529b\u4e09\u9879\u5c5e\u6027\uff0c\u5728\u6218\u6597\u4e2d\u83b7\u5f97\u7ecf\u9a8c\u503c\u7528\u4e8e\u5347\u7ea7\u3002\u6bcf\u5347\u4e00\u7ea7\uff0c\u53ef\u4ee5\u4efb\u610f\u5206\u914d\u52303\u79cd\u5c5e\u6027\u4e2d\u3002\n");
            midlet.form.append("\u6bcf\u79cd\u5c5e\u6027\u7684\u4e0a\u9650\u968f\u82f1\u96c4\u4e0d\u540c\u800c\u6709\u5dee\u5f02\u3002\u5728\u6218\u6597\u4e2d\u83b7\u5f97\u7684\u5b9d\u7269\u53ef\u4ee5\u589e\u52a0\u82f1\u96c4\u7684\u80fd\u529b\uff0c\u968f\u8eab\u53ef\u4ee5\u643a\u5e263\u4ef6\uff0c\u57ce\u5185\u7684\u85cf\u5b9d\u5e93\u6700\u591a\u53ef\u4ee5\u4e3a\u82f1\u96c4\u5b58\u653e10\u4ef6\u5b9d\u7269\u3002\n");
            midlet.form.append("\u65b0\u5175\u88c5\u5907\u9ad8\u7ea7\u519b\u9700\u54c1\uff0c\u5982\u94e0\u7532\u3001\u5f13\u7bad\u3001\u6218\u9a6c\u3001\u6c34\u670d\u540e\uff0c\u53ef\u5347\u7ea7\u4e3a\u76f8\u5e94\u7684\u9ad8\u7ea7\u5175\u79cd\uff0c\u9ad8\u7ea7\u5175\u79cd\u5728\u6218\u4e89\u4e2d\u53ef\u4f7f\u7528\u8ba1\u8c0b\uff08\u9700\u8017\u8d39\u91d1\u94b1\uff09\uff0c\u800c\u4e14\u653b\u51fb\u9632\u5fa1\u529b\u5927\u5e45\u589e\u52a0\u3002\u6218\u961f\u7684\u6b63\u9762\u653b\u51fb\u9632\u5fa1\u529b\u6700\u5f3a\uff0c\u80cc\u9762\u6700\u5f31\uff0c\u4e0d\u540c\u5175\u79cd\u5728\u4e0d\u540c\u5730\u52bf\u4e2d\u4f5c\u6218\u80fd\u529b\u4e5f\u4e0d\u540c\u3002\u5177\u4f53\u4fe1\u606f\u8bf7\u5728\u6218\u6597\u4e2d\u67e5\u9605\u5e2e\u52a9\u3002\n");
            midlet.form.append("\u4e0a\u5bfc\u5411\u952e\u548c\u201c2\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u4e0a\u79fb\uff0c\u4e0a\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u4e0b\u5bfc\u5411\u952e\u548c\u201c8\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u4e0b\u79fb\uff0c\u4e0b\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u5de6\u5bfc\u5411\u952e\u548c\u201c4\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u5de6\u79fb\uff0c\u5de6\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u53f3\u5bfc\u5411\u952e\u548c\u201c6\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u53f3\u79fb\uff0c\u53f3\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u53f3\u8f6f\u952e\uff1a\u786e\u8ba4\u529f\u80fd\u952e\uff0c\u8c03\u51fa\u4e3b\u83dc\u5355\u529f\u80fd\u952e\uff1b\n");
            midlet.form.append("\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u529f\u80fd\u952e\uff1b\n");
            midlet.form.append("\u201c5\u201d\u952e\u548c\u786e\u8ba4\u952e\uff1a\u67e5\u770b\u53ca\u786e\u8ba4\u952e\uff1b\n");
            midlet.form.append("\u201c9\u201d\u952e\uff1a\u67e5\u770b\u5efa\u7b51\u7269\u5c5e\u6027\u6216\u8fdb\u5165\u5730\u56fe\u6d4f\u89c8\u6a21\u5f0f\u952e\u3002");
            midlet.form.append("\u201c7\u201d\u952e\uff1a\u5207\u6362\u57ce\u5e02(\u57ce\u5185)\u6216\u5207\u6362\u5f53\u524d\u63a7\u5236\u82f1\u96c4(\u57ce\u5916)\u952e\u3002");
            midlet.form.append("\n\u5ba2\u670dEmail\uff1a\nservice@publisher.example\n\u5ba2\u6237\u7535\u8bdd\uff1a\n010-55500000\n");
            ((Displayable)midlet.form).addCommand(midlet.exitCommand);
            ((Displayable)midlet.form).setCommandListener(midlet);
            GameMidlet.show(midlet.form);
        }
    }

    private void resetGame() {
        this.phase = 0;
        this.difficulty = 0;
        for (int i = 0; i < 3; ++i) {
            // Empty slots are skipped; only slots reported as saved are loaded.
            if (!this.hasSavedSlot(i)) continue;
            this.loadSlot(i);
        }
        this.selectionPos = 0;
        this.startPending = false;
        this.loadImages();
        this.menuState = 0;
        this.slideOffset = 0;
    }

    private void loadImages() {
        try {
            // While loading is set, key handling and painting are skipped.
            loading = true;
            // References are cleared first so the previous images can be collected before the new
            // ones are allocated.
            this.imgMap = null;
            this.imgCursor = null;
            this.imgTerrain = null;
            this.imgPanel = null;
            this.imgIcon = null;
            this.imgMap = Image.createImage("/splash.png");
            this.imgCursor = Image.createImage("/newsplash.png");
            this.imgTerrain = Image.createImage("/char.png");
            this.imgPanel = Image.createImage("/pi.png");
            this.imgIcon = Image.createImage("/newchara.png");
            System.gc();
            loading = false;
        }
        catch (IOException iOException) {
        }
    }

    private void changePhase(int phase) {
        // Title images are dropped for the next screen; imgPanel is kept.
        this.imgMap = null;
        this.imgCursor = null;
        this.pageIndex = 0;
        this.imgTerrain = null;
        this.imgIcon = null;
        this.startPending = false;
        this.commandMenu = false;
        phase2 = phase;
        // Menu state is reset with the phase, so a later return to the title starts on entry 0.
        this.menuState = 0;
        this.selectionPos = 0;
        System.gc();
    }

    private void handleMenuKey(int keyCode) {
        int action = this.getGameAction(keyCode);
        // keys are ignored while the menu is still sliding in
        if (!this.menuOpen2) {
            return;
        }
        switch (action) {
            case 8: {
                switch (this.menuState) {
                    case 0: {
                        // FIRE on entry 0 first opens the difficulty box; a second FIRE starts
                        // phase 3 with the highlighted difficulty.
                        if (!this.startPending) {
                            this.startPending = true;
                            break;
                        }
                        this.difficulty = (byte)this.selectionPos;
                        this.changePhase(3);
                        break;
                    }
                    case 1: {
                        // FIRE on entry 1 first opens the slot list at slot 0; a second FIRE
                        // starts phase 4 only if the chosen slot holds a save, otherwise the list
                        // stays open.
                        if (!this.commandMenu) {
                            this.commandMenu = true;
                            this.choice = 0;
                            break;
                        }
                        if (!this.hasSavedSlot(this.choice)) break;
                        this.changePhase(4);
                        break;
                    }
                    case 2: {
                        this.showHelp();
                        break;
                    }
                    case 3: {
                        // Only one form at a time: if one is already set, this entry does nothing.
                        if (midlet.form != null) break;
                        midlet.exitCommand = new Command("\u8fd4\u56de", 2, 0);
                        midlet.form = new Form("\u5173\u4e8e");
                        midlet.form.append("\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u53d1\u884c\u5546\nwww.publisher.example\n\u5236\u4f5c\uff1a\n\u793a\u4f8b\u5236\u4f5c\u7ec4.\nwww.studio.example\n\u7248\u672c\u53f7\uff1aV2.3.0.0\n");
                        ((Displayable)midlet.form).addCommand(midlet.exitCommand);
                        ((Displayable)midlet.form).setCommandListener(midlet);
                        GameMidlet.show(midlet.form);
                        break;
                    }
                    case 4: {
                        this.changePhase(9);
                    }
                }
                break;
            }
            case 5: 
            case 6: {
                if (this.startPending) {
                    ++this.selectionPos;
                    // The difficulty choice wraps within 0..phase, so phase is the highest
                    // difficulty that can be picked.
                    if (this.selectionPos <= this.phase) break;
                    this.selectionPos = 0;
                    break;
                }
                if (this.commandMenu) {
                    ++this.choice;
                    // Three save slots, 0 to 2, wrapping at both ends.
                    if (this.choice <= 2) break;
                    this.choice = 0;
                    break;
                }
                // Moving to another entry restarts the slide from -40 and closes the menu, so keys
                // are ignored until the animation ends.
                this.slideOffset = -40;
                this.menuOpen2 = false;
                if (this.menuState < 4) {
                    ++this.menuState;
                    break;
                }
                this.menuState = 0;
                break;
            }
            case 1: 
            case 2: {
                if (this.startPending) {
                    --this.selectionPos;
                    if (this.selectionPos >= 0) break;
                    this.selectionPos = this.phase;
                    break;
                }
                if (this.commandMenu) {
                    --this.choice;
                    if (this.choice >= 0) break;
                    this.choice = 2;
                    break;
                }
                this.slideOffset = -40;
                this.menuOpen2 = false;
                if (this.menuState > 0) {
                    --this.menuState;
                    break;
                }
                this.menuState = 4;
                break;
            }
        }
    }

    private void drawIntro(Graphics g) {
        if (this.menuOpen2 || this.slideOffset == 0) {
            g.drawImage(this.imgMap, 0, 0, 0);
        } else if (this.slideOffset < 0) {
            // Negative offsets redraw the splash over the old icon from the bottom up: at -40 the
            // clip is empty at y 157, at -20 it covers y 117 to 157, at 0 the full 80 rows from y
            // 77.
            g.setClip(14, 77 - this.slideOffset * 2, 22, 80 + this.slideOffset * 2);
            g.drawImage(this.imgMap, 0, 0, 0);
        } else {
            // Positive offsets reveal the new icon top-down, two rows per step; the strip holds
            // 22-pixel columns, so menuState 2 draws it at x -30 and shows its columns 44 to 65.
            g.setClip(14, 77, 22, this.slideOffset * 2);
            g.drawImage(this.imgTerrain, 14 - 22 * this.menuState, 77, 0);
        }
        if (this.slideOffset >= 40) {
            g.setClip(14, 77, 22, 80);
            g.drawImage(this.imgTerrain, 14 - 22 * this.menuState, 77, 0);
        }
        g.setClip(GameCanvas.screenWidth - 35, 0, 35, 93);
        // The cursor strip has four 35-pixel frames; pageIndex picks the frame by shifting the
        // image left.
        g.drawImage(this.imgCursor, GameCanvas.screenWidth - 35 - this.pageIndex % 4 * 35, 0, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.commandMenu) {
            String[] progressNums = new String[]{"\u4e00", "\u4e8c", "\u4e09", "\u56db"};
            // The dialog is 7 characters wide and 6 rows high; each slot takes two rows, its label
            // and then its date.
            this.drawDialogFrame(g, 16 + charWidth * 7, 16 + (lineHeight + 2) * 6, 0, 0, null, false);
            g.setClip((GameCanvas.screenWidth - charWidth * 7) / 2, (GameCanvas.screenHeight - (lineHeight + 2) * 6) / 2, charWidth * 7, (lineHeight + 2) * 6);
            int i = 0;
            while (i < 3) {
                String line;
                String dateLine;
                if (i == this.choice) {
                    g.setColor(0, 255, 255);
                } else {
                    g.setColor(200, 200, 200);
                }
                // A negative first value marks an empty slot; difficulty, year and month are
                // stored zero-based and shown plus one.
                if (this.progress[i][0] >= 0) {
                    line = "\u8fdb\u5ea6" + progressNums[i] + "  \u96be\u5ea6" + String.valueOf(this.progress[i][0] + 1);
                    dateLine = "\u4e09\u56fd" + String.valueOf(this.progress[i][1] + 1) + "\u5e74" + String.valueOf(this.progress[i][2] + 1) + "\u6708";
                } else {
                    line = "\u8fdb\u5ea6" + progressNums[i] + "  \u65e0";
                    dateLine = " ";
                }
                g.drawString(line, (GameCanvas.screenWidth - this.measureText(g, line)) / 2, (GameCanvas.screenHeight - (lineHeight + 2) * 6) / 2 + i * (lineHeight + 2) * 2 + 1, 0);
                // The date line is centred on four rows instead of six, which puts it exactly one
                // row below its slot line: (H - 4r)/2 equals (H - 6r)/2 + r.
                g.drawString(dateLine, (GameCanvas.screenWidth - this.measureText(g, dateLine)) / 2, (GameCanvas.screenHeight - (lineHeight + 2) * 4) / 2 + i * (lineHeight + 2) * 2 + 1, 0);
                ++i;
            }
            return;
        }
        if (this.startPending) {
            g.setColor(250, 230, 12);
            // The difficulty box is three 16-pixel rows in 64 by 48; the red bar marks
            // selectionPos.
            g.fillRect((GameCanvas.screenWidth - 64) / 2, (GameCanvas.screenHeight - 48) / 2, 64, 48);
            g.setColor(255, 0, 0);
            g.fillRect((GameCanvas.screenWidth - 64) / 2, (GameCanvas.screenHeight - 48) / 2 + 16 * this.selectionPos, 64, 16);
            g.drawImage(this.imgIcon, (GameCanvas.screenWidth - 70) / 2, (GameCanvas.screenHeight - 54) / 2, 0);
            if (this.phase < 2) {
                // Rows after phase are covered with panel tiles: with phase 0 the clip starts at
                // row 1 and is 32 pixels high, hiding rows 1 and 2; with phase 2 nothing is
                // covered.
                g.setClip((GameCanvas.screenWidth - 70) / 2, (GameCanvas.screenHeight - 54) / 2 + 3 + 16 * (this.phase + 1), 70, 16 * (2 - this.phase));
                int i = 0;
                while (i < 5) {
                    for (int j = 0; j < 3; ++j) {
                        g.drawImage(this.imgPanel, (GameCanvas.screenWidth - 70) / 2 + i * 16, (GameCanvas.screenHeight - 54) / 2 + 19 + 16 * j, 0);
                    }
                    ++i;
                }
                return;
            }
        }
    }

    private void loadBackground(int index) {
        loading = true;
        try {
            this.bg = null;
            // Index 0 also loads the frame image into logo; -1 selects the horse picture instead
            // of a numbered logo image.
            if (index == 0) {
                this.frameImage = Image.createImage("/frame.png");
            }
            if (index == -1) {
                this.bg = Image.createImage("/horse.png");
            } else {
                this.bg = Image.createImage("/logo" + String.valueOf(index) + ".png");
            }
        }
        catch (IOException iOException) {
        }
        // loading is cleared whether or not the image loaded; on failure background2 stays null.
        System.gc();
        loading = false;
    }
}
