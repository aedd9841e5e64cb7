/**
 * The rules of the match: kick-off, goals, balls out of play, fouls, offside, the restarts, the
 * end of a half and the penalty shoot-out, each a situation run as a sequence of steps.
 */
public final class Match {
    static final int SOUND_WHISTLE = 0;
    static final int SOUND_LONG_WHISTLE = 1;
    static final int SOUND_KICK = 2;
    static final int SOUND_GOAL = 3;
    static final int SOUND_POST = 4;
    static final int SOUND_SAVE = 5;
    private static final int PENALTY_AREA_X = 92672;
    static final int PENALTY_AREA_Y = 45056;
    static final int PENALTY_SPOT_X = 109312;

    public static final Team[] teams = { new Team(0), new Team(1) };
    public static final Team home = teams[0];
    public static final Team away = teams[1];
    public static int kickoffSide;
    /**
     * -1 over, 0 open play, 1 goal, 2 kick-off, 3 goal kick, 4 corner, 5 throw-in, 6 free kick,
     * 7 offside, 8 penalty (a shoot-out kick in phase 99), 9 end of a half.
     */
    public static int situation;
    /**
     * Steps of a restart: 1 the camera glides to the spot, 2 the players walk to their places,
     * 3 the taker waits, 8 the keys' taker charges a shot, 9 the ball has been kicked, 10 a
     * shoot-out kick is decided.
     */
    public static int subState;
    public static int situationTimer;
    public static boolean refresh;
    public static int restartTeam;
    public static int restartPlayer = -1;
    public static PlayerSprite cursorTarget;
    public static boolean aimVisible;
    public static PlayerSprite penaltyTaker;
    public static int penaltyCount;
    public static boolean[] penaltyResults = new boolean[10];
    public static int penaltyDirection;
    static int spotX;
    static int spotY;
    static int takerX;
    static int takerY;
    static boolean penaltySaved;
    // shoot-out kicks taken and scored by each side
    static final int[] kicks = new int[2];
    static final int[] scored = new int[2];
    private static int frozenFrames;

    // play is held while the camera glides to a restart; only the ball moves
    public static boolean isFrozen() {
        if(subState == 1 && situation >= 3 && situation <= 8) {
            if(MatchCanvas.cameraArrived || ++frozenFrames > 60) {
                subState = 2;
                situationTimer = 0;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Play stops; side restarts at (x, y). The ball is placed there for a restart, the players
     * go to their places and the steps start again.
     */
    public static void setSituation(int newSituation, int side, int x, int y) {
        situation = newSituation;
        restartTeam = side;
        spotX = x;
        spotY = y;
        situationTimer = 0;
        subState = 0;
        aimVisible = false;
        frozenFrames = 0;
        restartPlayer = -1;
        PlayerSprite.kickType = 0;
        PlayerSprite.kickPower = 0;
        PlayerSprite.passTarget = null;
        PlayerSprite.penaltyShot = false;
        MatchCanvas.hudTopDirty = true;
        if(newSituation == 1 || newSituation == 9 || newSituation == -1) {
            MatchCanvas.playSound(newSituation == 1 ? SOUND_GOAL : SOUND_LONG_WHISTLE);
            return;
        }
        if(newSituation == 2) {
            kickoff();
            return;
        }
        MatchCanvas.playSound(SOUND_WHISTLE);
        Entity.placeBall(x, y);
        Team t = teams[side];
        PlayerSprite taker;
        if(newSituation == 3) {
            taker = t.goalkeeper;
        } else if(newSituation == 8 && MatchCanvas.matchPhase == 99) {
            if(penaltyCount == 0) {
                kicks[0] = 0;
                kicks[1] = 0;
                scored[0] = 0;
                scored[1] = 0;
            }
            taker = t.players[1 + kicks[side] % 10];
            penaltyTaker = taker;
            penaltyDirection = 0;
            MatchCanvas.setHudInfo(side);
        } else if(newSituation == 8) {
            taker = t.players[10];
            for(int i = 1; i < 11; i++) {
                if(MatchCanvas.playerStats[side * 55 + i * 5 + 1] > MatchCanvas.playerStats[side * 55 + taker.index * 5 + 1]) {
                    taker = t.players[i];
                }
            }
            penaltyTaker = taker;
            penaltyDirection = 0;
        } else {
            taker = null;
            for(int i = 1; i < 11; i++) {
                if(taker == null || t.players[i].distanceTo(x, y) < taker.distanceTo(x, y)) {
                    taker = t.players[i];
                }
            }
        }
        restartPlayer = taker.index;
        // the taker stands behind the ball, facing the goal it attacks
        int gx = taker.attackGoalX();
        int dx = gx - x;
        int dy = -y;
        int d = Math.max(MatchCanvas.approxDistance(dx, dy), 1);
        takerX = x - (int) ((long) dx * 1024 / d);
        takerY = y - (int) ((long) dy * 1024 / d);
        taker.direction = PlayerSprite.directionTo(dx, dy);
        for(int k = 0; k < 2; k++) {
            for(int i = 0; i < 11; i++) {
                teams[k].players[i].action = 0;
                teams[k].players[i].cooldown = 0;
                teams[k].players[i].stop();
            }
        }
        if(t.controller == 0) {
            PlayerSprite.selected = taker;
        }
        MatchCanvas.isoProject(x, y, 0);
        if(newSituation == 8) {
            // a penalty is watched from a point between the spot and the far post: nearer the spot
            // when the keys take it, so the taker is in view, and halfway when the keys' goalkeeper
            // faces it, so the whole goal and his dive arrows are; the camera follows the kick
            int spotScreenX = MatchCanvas.projectedX;
            int spotScreenY = MatchCanvas.projectedY;
            int end = x > 0 ? 1 : -1;
            int part = t.controller == 0 ? 5 : 6;
            MatchCanvas.isoProject(end * Entity.GOAL_X, end * Entity.POST_Y, 0);
            MatchCanvas.projectedX = spotScreenX + (MatchCanvas.projectedX - spotScreenX) * part / 12;
            MatchCanvas.projectedY = spotScreenY + (MatchCanvas.projectedY - spotScreenY) * part / 12;
            // the goalkeeper takes his line at once
            PlayerSprite keeper = t.opponent().goalkeeper;
            keeper.worldX = end * (Entity.GOAL_X - 768);
            keeper.worldY = 0;
            keeper.stop();
        }
        MatchCanvas.setCameraAt(false, MatchCanvas.projectedX, MatchCanvas.projectedY, 8, -1);
        MatchCanvas.cameraArrived = false;
        subState = 1;
    }

    // each side in its own half, the restarting side's centre forward at the ball
    private static void kickoff() {
        Entity.placeBall(0, 0);
        MatchCanvas.playSound(SOUND_WHISTLE);
        for(int k = 0; k < 2; k++) {
            Team t = teams[k];
            t.update();
            int s = t.attackSign();
            for(int i = 0; i < 11; i++) {
                PlayerSprite p = t.players[i];
                int x = Math.min(s * p.homeX, -3072);
                if(k != restartTeam && x > -25600 && Math.abs(p.homeY) < 25600) {
                    x = -25600;
                }
                p.worldX = s * x;
                p.worldY = p.homeY;
                p.action = 0;
                p.stop();
                p.direction = s > 0 ? 3 : 7;
            }
        }
        Team t = teams[restartTeam];
        int s = t.attackSign();
        t.players[10].worldX = -s * 1152;
        t.players[10].worldY = 0;
        t.players[9].worldX = -s * 2048;
        t.players[9].worldY = 8192;
        restartPlayer = 10;
        if(t.controller == 0) {
            PlayerSprite.selected = t.players[10];
        }
        MatchCanvas.setCameraModeFree(true);
        subState = 3;
        situationTimer = 10000;
    }

    /**
     * One frame of the situation's steps: in open play goals, balls out of play and the end of a
     * pass; after a goal the replay, then the kick-off; at the end of a half the next half.
     */
    public static void update() {
        situationTimer++;
        switch(situation) {
        case 0:
            openPlay();
            break;

        case 1:
            if(subState == 1 && situationTimer > 62) {
                subState = 2;
                MatchCanvas.setState(2);
                MatchCanvas.setScreen(51);
            } else if(subState == 2 && refresh && situationTimer > 62) {
                refresh = false;
                MatchCanvas.hudTopDirty = true;
                MatchCanvas.hudBottomDirty = true;
                setSituation(2, restartTeam, 0, 0);
            }
            break;

        case 9:
            if(situationTimer > 60) {
                MatchCanvas.advanceHalf();
            }
            break;

        case 2:
            if(subState == 9) {
                resume();
            }
            break;

        default:
            if(situation == 8 && MatchCanvas.matchPhase == 99) {
                shootout();
            } else if(subState == 2) {
                PlayerSprite taker = teams[restartTeam].players[restartPlayer];
                if(taker.distanceTo(takerX, takerY) < 768 || situationTimer > 50) {
                    waitForTaker(taker);
                }
            } else if(subState == 9) {
                resume();
            }
            break;
        }
        updateCursorTarget();
    }

    private static void waitForTaker(PlayerSprite taker) {
        taker.worldX = takerX;
        taker.worldY = takerY;
        taker.stop();
        subState = 3;
        situationTimer = 10000;
        aimVisible = teams[restartTeam].controller == 0 && taker.canShoot()
                && (situation == 8 || (situation == 6 || situation == 7) && Math.abs(taker.attackGoalX() - spotX) < 51200);
    }

    private static void resume() {
        situation = 0;
        subState = 0;
        restartPlayer = -1;
        MatchCanvas.setCameraModeFree(false);
    }

    // the kick of a restart was taken toward world y ty
    static void kicked(PlayerSprite taker, int ty) {
        subState = 9;
        aimVisible = false;
        if(situation != 8) {
            return;
        }
        PlayerSprite.penaltyShot = true;
        MatchCanvas.setCameraModeFree(false);
        int shotSide = Math.abs(ty) < 2560 ? 0 : ty > 0 ? 1 : -1;
        PlayerSprite keeper = taker.team.opponent().goalkeeper;
        int dive;
        if(keeper.team.controller == 0) {
            dive = penaltyDirection;
        } else if(MatchCanvas.randomRange(0, 99) < MatchCanvas.pickByMode(30, 40, 50)) {
            dive = shotSide;
        } else {
            dive = MatchCanvas.randomRange(-1, 1);
        }
        penaltySaved = dive == shotSide && MatchCanvas.randomRange(0, 99) < 85;
        if(dive != 0) {
            keeper.action = 6;
            keeper.velocityX = 0;
            keeper.velocityY = dive * 1100;
            keeper.direction = PlayerSprite.directionTo(0, dive);
        }
        keeper.actionTimer = 12;
    }

    private static void openPlay() {
        Entity b = Entity.ball;
        if(Entity.ballHit == 1) {
            MatchCanvas.flashBanner(97);
            MatchCanvas.playSound(SOUND_POST);
        } else if(Entity.ballHit == 2) {
            MatchCanvas.flashBanner(99);
            MatchCanvas.playSound(SOUND_POST);
        }
        if(Entity.inNet != 0 && Math.abs(b.worldX) > Entity.GOAL_X + 512) {
            goal(home.attacksRight == Entity.inNet > 0 ? 0 : 1);
            return;
        }
        if(Math.abs(b.worldY) > Entity.HALF_WIDTH + 512 || Math.abs(b.worldX) > Entity.GOAL_X + 512) {
            ballOut();
            return;
        }
        // a pass or shot that has come to rest is just a loose ball
        if(PlayerSprite.ballOwner == null && Entity.ballState != 7 && b.velocityX == 0 && b.velocityY == 0 && b.worldZ == 0) {
            Entity.ballState = 0;
            PlayerSprite.passTarget = null;
        }
    }

    static void goal(int side) {
        PlayerSprite scorer = PlayerSprite.lastToucher;
        teams[side].goals++;
        MatchCanvas.setHudInfo(side);
        if(scorer != null && scorer.team.sideIndex != side) {
            MatchCanvas.flashBanner(105);
        } else if(Entity.trailEnabled) {
            MatchCanvas.flashBanner(107);
        }
        MatchCanvas.hudTopDirty = true;
        setSituation(1, 1 - side, 0, 0);
        subState = 1;
    }

    // over a touchline a throw-in, over a goal line a corner or a goal kick
    static void ballOut() {
        Entity b = Entity.ball;
        PlayerSprite last = PlayerSprite.lastToucher;
        int lastSide = last == null ? 0 : last.team.sideIndex;
        int ySign = b.worldY > 0 ? 1 : -1;
        if(Math.abs(b.worldY) > Entity.HALF_WIDTH + 512) {
            setSituation(5, 1 - lastSide, MatchCanvas.clamp(b.worldX, 4096 - Entity.GOAL_X, Entity.GOAL_X - 4096), ySign * Entity.HALF_WIDTH);
            return;
        }
        int end = b.worldX > 0 ? 1 : -1;
        // the side defending this end attacks the other one
        int defenders = home.attacksRight == end < 0 ? 0 : 1;
        if(Entity.ballState == 3 && last != null && last.team.sideIndex != defenders) {
            MatchCanvas.flashBanner(b.worldZ > Entity.BAR_Z ? 102 : 101);
        }
        if(last != null && lastSide == defenders) {
            setSituation(4, 1 - defenders, end * (Entity.GOAL_X - 512), ySign * (Entity.HALF_WIDTH - 512));
        } else {
            setSituation(3, defenders, end * (Entity.GOAL_X - 6912), ySign * 11264);
        }
    }

    // a free kick where the foul was, or a penalty when it was in the fouling side's area
    static void foul(PlayerSprite fouler, PlayerSprite victim) {
        MatchCanvas.flashBanner(103);
        int x = victim.worldX;
        int y = victim.worldY;
        int end = -fouler.team.attackSign();
        if(end * x >= PENALTY_AREA_X && Math.abs(y) <= PENALTY_AREA_Y) {
            setSituation(8, victim.team.sideIndex, end * PENALTY_SPOT_X, 0);
        } else {
            setSituation(6, victim.team.sideIndex, MatchCanvas.clamp(x, 2048 - Entity.GOAL_X, Entity.GOAL_X - 2048),
                    MatchCanvas.clamp(y, 2048 - Entity.HALF_WIDTH, Entity.HALF_WIDTH - 2048));
        }
    }

    /**
     * A forward pass to a team-mate in the opponent half, beyond the ball and beyond the
     * second-last opponent, marks him offside; he is caught if he then plays it.
     */
    static void checkOffside(PlayerSprite from, PlayerSprite to) {
        int s = from.attackGoalX() > 0 ? 1 : -1;
        int x = s * to.worldX;
        if(x <= 0 || x <= s * Entity.ball.worldX) {
            return;
        }
        int last = Integer.MIN_VALUE;
        int second = Integer.MIN_VALUE;
        PlayerSprite[] opponents = from.team.opponent().players;
        for(int i = 0; i < 11; i++) {
            int ox = s * opponents[i].worldX;
            if(ox > last) {
                second = last;
                last = ox;
            } else if(ox > second) {
                second = ox;
            }
        }
        if(x > second) {
            to.offside = true;
            to.offsideX = to.worldX;
            to.offsideY = to.worldY;
        }
    }

    static void offside(PlayerSprite p) {
        setSituation(7, 1 - p.team.sideIndex, p.offsideX, p.offsideY);
    }

    // a shoot-out kick: taken like a penalty, then scored or missed, then the next or the end
    private static void shootout() {
        Entity b = Entity.ball;
        int side = restartTeam;
        if(subState == 2) {
            PlayerSprite taker = teams[side].players[restartPlayer];
            if(taker.distanceTo(takerX, takerY) < 768 || situationTimer > 50) {
                waitForTaker(taker);
            }
        } else if(subState == 9) {
            PlayerSprite keeper = teams[1 - side].goalkeeper;
            boolean in = Entity.inNet != 0 && Math.abs(b.worldX) > Entity.GOAL_X + 512;
            if(in || PlayerSprite.lastToucher == keeper || PlayerSprite.ballOwner == keeper || Math.abs(b.worldX) > Entity.GOAL_X + 512
                    || Math.abs(b.worldY) > Entity.HALF_WIDTH || b.velocityX == 0 && b.velocityY == 0 && b.worldZ == 0) {
                penaltyCount++;
                penaltyResults[(penaltyCount - 1) % 10] = in;
                kicks[side]++;
                if(in) {
                    scored[side]++;
                    teams[side].goals++;
                    MatchCanvas.hudTopDirty = true;
                }
                subState = 10;
                situationTimer = 0;
            }
        } else if(subState == 10 && situationTimer > 25) {
            if(shootoutOver()) {
                setSituation(9, side, b.worldX, b.worldY);
            } else {
                setSituation(8, 1 - side, PENALTY_SPOT_X, 0);
            }
        }
    }

    /**
     * Five kicks each, decided early once one side cannot be caught, then sudden death pair by
     * pair.
     */
    static boolean shootoutOver() {
        if(kicks[0] <= 5 && kicks[1] <= 5 && (kicks[0] < 5 || kicks[1] < 5)) {
            return scored[0] + 5 - kicks[0] < scored[1] || scored[1] + 5 - kicks[1] < scored[0];
        }
        return kicks[0] == kicks[1] && scored[0] != scored[1];
    }

    // the team-mate the keys' pass would reach
    private static void updateCursorTarget() {
        PlayerSprite sel = PlayerSprite.selected;
        cursorTarget = null;
        if(sel == null || sel.team.controller != 0) {
            return;
        }
        if(PlayerSprite.ballOwner == sel || situation >= 2 && situation <= 8 && restartTeam == sel.team.sideIndex && restartPlayer == sel.index) {
            cursorTarget = sel.bestInLine();
        }
    }
}
