/**
 * A player of either side: running in the eight screen directions, the ball at his feet, kicks,
 * tackles and dives, moved by the keys or by the CPU.
 */
public final class PlayerSprite extends Entity {
    private static final int REACH = 1280;
    private static final int HOLD_TICKS = 22;

    // the player the keys move; null when the keys' side has none
    public static PlayerSprite selected;
    public static PlayerSprite ballOwner;
    public static PlayerSprite lastToucher;
    // receiver of a pass in flight
    public static PlayerSprite passTarget;
    public static int possessionTicks;
    public static PlayerSprite highlighted;
    // the player of each side who presses the ball
    public static PlayerSprite[] markedPlayers = new PlayerSprite[2];
    // a side whose power shot is armed
    public static boolean[] powerShotArmed = new boolean[2];
    // 0 none, 5 a pass being charged, 2 a lob or cross, 3 a shot being charged
    public static int kickType;
    public static int kickPower;
    public static int previousPower;
    public static long powerBarUntil;
    public static boolean ballLifted;
    public static int aimMin;
    public static int aimMax;
    // the shot in flight is a penalty
    static boolean penaltyShot;
    // world steps, 256 long, of the eight screen directions
    static final int[] dirX = new int[8];
    static final int[] dirY = new int[8];
    // animation direction of each screen direction; the left-hand ones are drawn mirrored
    private static final int[] animDir = { 1, 0, 1, 2, 3, 4, 3, 2 };

    static {
        int[] sx = { -1, 0, 1, 1, 1, 0, -1, -1 };
        int[] sy = { -1, -1, -1, 0, 1, 1, 1, 0 };
        for(int d = 0; d < 8; d++) {
            MatchCanvas.isoUnproject(816 + sx[d] * 100, 271 + sy[d] * 100);
            int wx = MatchCanvas.projectedX << 8;
            int wy = MatchCanvas.projectedY << 8;
            int len = MatchCanvas.approxDistance(wx, wy);
            dirX[d] = wx * 256 / len;
            dirY[d] = wy * 256 / len;
        }
    }

    public final Team team;
    public final int index;
    // 0 up-left, clockwise to 7 left, on screen
    public int direction;
    /**
     * 0 standing or running, 2 kicking, 3 charging a pass, 4 charging a shot, 5 sliding, 6 diving,
     * 7 holding the ball (goalkeeper), 8 on the ground.
     */
    public int action;
    // aim cursor pixels a frame
    public int aimSpeed;
    // frames spent paused, left out of the player's own timing
    public long pausedTicks;
    // place in the team's shape
    int homeX;
    int homeY;
    private int goX;
    private int goY;
    private int goSpeed;
    private boolean steering;
    private int speed;
    int actionTimer;
    // frames before he may touch the ball again
    int cooldown;
    boolean offside;
    // where he stood when the ball was passed to him offside
    int offsideX;
    int offsideY;
    private boolean fouled;
    private long chargeStart;
    private int pendingPass;

    public PlayerSprite(Team team, int index) {
        this.team = team;
        this.index = index;
        team.players[index] = this;
        if(index == 0) {
            team.goalkeeper = this;
        }
        paletteBank = index == 0 ? 2 + team.sideIndex : team.sideIndex;
    }

    private int stat(int statIndex) {
        return MatchCanvas.playerStats[team.sideIndex * 55 + index * 5 + statIndex];
    }

    // the player's own clock, without the paused frames
    private long time() {
        return MatchCanvas.loopCount - pausedTicks;
    }

    public void reset() {
        action = 0;
        actionTimer = 0;
        cooldown = 0;
        velocityX = 0;
        velocityY = 0;
        offside = false;
        steering = true;
        pendingPass = 0;
        pausedTicks = 0;
        direction = team.attacksRight ? 3 : 7;
        speed = 520 + stat(0) * 60 + stat(4) * 12;
        if(team.controller == 1) {
            speed = speed * MatchCanvas.pickByMode(90, 100, 108) / 100;
        }
        aimSpeed = 5 - stat(2);
        selected = null;
        ballOwner = null;
        lastToucher = null;
        passTarget = null;
        possessionTicks = 0;
        kickType = 0;
        kickPower = 0;
        previousPower = 0;
        powerBarUntil = 0;
    }

    public int distanceTo(int x, int y) {
        return MatchCanvas.approxDistance(x - worldX, y - worldY);
    }

    // the screen direction of a world step
    static int directionTo(int dx, int dy) {
        int sx = (dx >> 4) * 238 + (dy >> 4) * 228;
        int sy = (dy >> 4) * 76 - (dx >> 4) * 79;
        int ax = Math.abs(sx);
        int ay = Math.abs(sy);
        if(ay * 5 < ax * 2) {
            return sx > 0 ? 3 : 7;
        }
        if(ax * 5 < ay * 2) {
            return sy > 0 ? 5 : 1;
        }
        if(sx > 0) {
            return sy > 0 ? 4 : 2;
        }
        return sy > 0 ? 6 : 0;
    }

    // the goal line this player's side attacks; in the shoot-out every kick goes to the right goal
    int attackGoalX() {
        return MatchCanvas.matchPhase == 99 ? GOAL_X : team.attackSign() * GOAL_X;
    }

    int ownGoalX() {
        return MatchCanvas.matchPhase == 99 ? GOAL_X : -team.attackSign() * GOAL_X;
    }

    // in range of the goal it attacks
    public boolean canShoot() {
        return Math.abs(attackGoalX() - worldX) < 76800 && Math.abs(worldY) < 53248;
    }

    void goTo(int x, int y, int sp) {
        steering = true;
        goX = x;
        goY = y;
        goSpeed = sp;
    }

    void stop() {
        goTo(worldX, worldY, 0);
        velocityX = 0;
        velocityY = 0;
    }

    public void tick() {
        if(actionTimer > 0) {
            actionTimer--;
        }
        if(cooldown > 0) {
            cooldown--;
        }
        switch(action) {
        case 5:
        case 6:
            velocityX = velocityX * 7 / 8;
            velocityY = velocityY * 7 / 8;
            if(actionTimer == 0) {
                action = ballOwner == this ? 7 : 8;
                actionTimer = 6;
                velocityX = 0;
                velocityY = 0;
            }
            break;
        case 2:
        case 8:
            velocityX = 0;
            velocityY = 0;
            if(actionTimer == 0) {
                action = 0;
            }
            break;
        case 3:
        case 4:
        case 7:
            velocityX = 0;
            velocityY = 0;
            break;
        default:
            if(steering) {
                steer();
            }
            break;
        }
        worldX = MatchCanvas.clamp(worldX + velocityX, -GOAL_X - 16384, GOAL_X + 16384);
        worldY = MatchCanvas.clamp(worldY + velocityY, -HALF_WIDTH - 12288, HALF_WIDTH + 12288);
        int baseAnimation;
        switch(action) {
        case 2:
            baseAnimation = 10;
            break;
        case 5:
            baseAnimation = 15;
            break;
        case 6:
            baseAnimation = 20;
            break;
        case 7:
            baseAnimation = 25;
            break;
        case 8:
            baseAnimation = 30;
            break;
        default:
            baseAnimation = velocityX != 0 || velocityY != 0 ? 5 : 0;
            break;
        }
        flipX = direction == 0 || direction >= 6;
        setAnimation(baseAnimation == 30 ? 30 : baseAnimation + animDir[direction], false);
    }

    // runs toward goX, goY in the nearest of the eight screen directions
    private void steer() {
        int dx = goX - worldX;
        int dy = goY - worldY;
        int d = MatchCanvas.approxDistance(dx, dy);
        if(d < 384 || goSpeed == 0) {
            velocityX = 0;
            velocityY = 0;
            return;
        }
        direction = directionTo(dx, dy);
        if(d < goSpeed * 2) {
            velocityX = dx / 2;
            velocityY = dy / 2;
            return;
        }
        velocityX = dirX[direction] * goSpeed >> 8;
        velocityY = dirY[direction] * goSpeed >> 8;
    }

    /**
     * Each frame before the AI: tackles in progress, a loose ball taken by the player who reaches
     * it, the aim range of the keys' side and the CPU's power shot.
     */
    public static void updateAll() {
        if(ballOwner != null) {
            possessionTicks++;
        }
        for(int side = 0; side < 2; side++) {
            Team t = Match.teams[side];
            for(int i = 0; i < 11; i++) {
                if(t.players[i].action == 5) {
                    t.players[i].resolveTackle();
                }
            }
            if(t.controller == 1) {
                if(t.specialCharge > 107) {
                    powerShotArmed[side] = true;
                    t.specialCharge = 0;
                    t.specialTimer = 300;
                }
                if(t.specialTimer > 0 && --t.specialTimer == 0) {
                    powerShotArmed[side] = false;
                }
            }
        }
        if(ballOwner == null && ballState != 7 && (Match.situation == 0 || Match.subState == 9)) {
            pickUp();
        }
        if(selected != null) {
            int half = 16384 + Math.abs(selected.attackGoalX() - selected.worldX) / 4;
            aimMin = -half;
            aimMax = half;
        }
    }

    // the player nearest to the loose ball within reach takes it
    static void pickUp() {
        Entity b = ball;
        PlayerSprite best = null;
        int bestD = Integer.MAX_VALUE;
        for(int side = 0; side < 2; side++) {
            for(int i = 0; i < 11; i++) {
                PlayerSprite p = Match.teams[side].players[i];
                if(p.cooldown > 0 || p.action == 5 || p.action == 8) {
                    continue;
                }
                if(b.worldZ > (i == 0 ? BAR_Z : 2304)) {
                    continue;
                }
                int reach = i == 0 && p.action == 6 ? REACH * 3 : REACH;
                int d = p.distanceTo(b.worldX, b.worldY);
                if(d > reach && !MatchCanvas.isNearLine(p.worldX >> 8, p.worldY >> 8, previousX >> 8, previousY >> 8, b.worldX >> 8, b.worldY >> 8, reach >> 8)) {
                    continue;
                }
                if(d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
        }
        if(best != null) {
            best.receive();
        }
    }

    // reaches the ball: a goalkeeper may save a shot; anybody else takes it
    void receive() {
        Entity b = ball;
        boolean opponentShot = ballState == 3 && lastToucher != null && lastToucher.team != team;
        if(index == 0 && opponentShot) {
            int pace = Math.abs(b.velocityX) + Math.abs(b.velocityY);
            int chance;
            if(penaltyShot) {
                chance = Match.penaltySaved ? 100 : 0;
            } else {
                chance = (team.controller == 1 ? MatchCanvas.pickByMode(58, 68, 78) : 68) + stat(3) * 6 - (pace - 1600) / 80;
                if(trailEnabled) {
                    chance -= 30;
                }
            }
            lastToucher.team.specialCharge += 10;
            if(MatchCanvas.randomRange(0, 99) >= chance) {
                cooldown = 30;
                return;
            }
            penaltyShot = false;
            trailEnabled = false;
            MatchCanvas.playSound(Match.SOUND_SAVE);
            if(pace > 2600 || b.worldZ > 3072) {
                lastToucher = this;
                ballState = 0;
                cooldown = 10;
                if(b.worldZ > 3072) {
                    // tipped over the bar
                    b.velocityX /= 4;
                    b.velocityY /= 2;
                    b.velocityZ = 2000;
                } else {
                    // parried back into play
                    b.velocityX = -b.velocityX / 3;
                    b.velocityY = MatchCanvas.randomRange(-900, 900);
                    b.velocityZ = 320;
                }
                MatchCanvas.flashBanner(96);
                return;
            }
            MatchCanvas.flashBanner(104);
        }
        if(index != 0 && opponentShot && Math.abs(b.velocityX) + Math.abs(b.velocityY) > 1800) {
            // a hard shot is deflected off an outfield player
            lastToucher = this;
            ballState = 0;
            cooldown = 8;
            b.velocityX /= 2;
            b.velocityY += MatchCanvas.randomRange(-1200, 1200);
            b.velocityZ = 300;
            return;
        }
        if(offside && Match.situation == 0) {
            Match.offside(this);
            return;
        }
        if(lastToucher != null && lastToucher.team != team && (ballState == 1 || ballState == 10)) {
            MatchCanvas.flashBanner(106);
        } else if(lastToucher != null && lastToucher != this && lastToucher.team == team && (ballState == 1 || ballState == 10)) {
            team.specialCharge += 4;
        }
        ballOwner = this;
        lastToucher = this;
        possessionTicks = 0;
        passTarget = null;
        pendingPass = 0;
        penaltyShot = false;
        trailEnabled = false;
        if(kickType == 2) {
            kickType = 0;
        }
        clearOffside();
        if(index == 0 && Math.abs(worldX - ownGoalX()) < 43008 && Math.abs(worldY) < Match.PENALTY_AREA_Y) {
            ballState = 7;
            action = 7;
            actionTimer = HOLD_TICKS;
        } else {
            ballState = 0;
        }
    }

    // a new touch of the ball: nobody stands offside any more
    private static void clearOffside() {
        for(int side = 0; side < 2; side++) {
            for(int i = 0; i < 11; i++) {
                Match.teams[side].players[i].offside = false;
            }
        }
    }

    // a slide that reaches the ball before the man wins it; one that reaches the man first is a foul
    private void resolveTackle() {
        PlayerSprite owner = ballOwner;
        if(owner == this || owner != null && owner.team == team || ballState == 7) {
            return;
        }
        int toBall = distanceTo(ball.worldX, ball.worldY);
        if(ball.worldZ < 1536 && toBall < 1536 && (owner == null || toBall <= distanceTo(owner.worldX, owner.worldY))) {
            if(owner != null) {
                owner.action = 8;
                owner.actionTimer = 8;
                owner.cooldown = 14;
            }
            ballOwner = null;
            ballState = 0;
            ball.velocityX = velocityX * 3 / 2;
            ball.velocityY = velocityY * 3 / 2;
            lastToucher = this;
            team.specialCharge += 8;
            MatchCanvas.flashBanner(100);
            MatchCanvas.playSound(Match.SOUND_KICK);
            return;
        }
        if(owner != null && !fouled && distanceTo(owner.worldX, owner.worldY) < 1024) {
            fouled = true;
            owner.action = 8;
            owner.actionTimer = 10;
            Match.foul(this, owner);
        }
    }

    void slide(int newDirection) {
        direction = newDirection;
        action = 5;
        actionTimer = 7;
        fouled = false;
        velocityX = dirX[newDirection] * speed * 3 / 2 >> 8;
        velocityY = dirY[newDirection] * speed * 3 / 2 >> 8;
    }

    /**
     * Sends the ball to (tx, ty) at speed sp across the ground, with vz upward; state is the
     * ball's state in flight.
     */
    void kick(int tx, int ty, int sp, int vz, int state) {
        Entity b = ball;
        int dx = tx - b.worldX;
        int dy = ty - b.worldY;
        int d = Math.max(MatchCanvas.approxDistance(dx, dy), 1);
        b.velocityX = (int) ((long) dx * sp / d);
        b.velocityY = (int) ((long) dy * sp / d);
        b.velocityZ = vz;
        ballOwner = null;
        ballState = state;
        targetX = tx;
        targetY = ty;
        targetHidden = state == 3;
        lastToucher = this;
        passTarget = null;
        possessionTicks = 0;
        cooldown = 6;
        action = 2;
        actionTimer = 3;
        clearOffside();
        MatchCanvas.playSound(Match.SOUND_KICK);
        if(Match.situation != 0) {
            Match.kicked(this, ty);
        }
    }

    // a pass to a team-mate, along the ground or lofted, led to where he runs
    void pass(PlayerSprite to, boolean lofted) {
        int tx = to.worldX + to.velocityX * 8;
        int ty = to.worldY + to.velocityY * 8;
        boolean inPlay = Match.situation == 0;
        send(tx, ty, lofted);
        passTarget = to;
        to.goTo(tx, ty, to.speed);
        if(inPlay) {
            Match.checkOffside(this, to);
        }
    }

    // a kick toward a point in the facing direction, at distance d
    private void kickAhead(int d, boolean lofted) {
        send(ball.worldX + (dirX[direction] * (d >> 8)), ball.worldY + (dirY[direction] * (d >> 8)), lofted);
    }

    // a kick that comes down at (tx, ty), or rolls there along the ground
    private void send(int tx, int ty, boolean lofted) {
        int d = Math.max(MatchCanvas.approxDistance(tx - ball.worldX, ty - ball.worldY), 1);
        if(lofted) {
            int vz = MatchCanvas.clamp(240 + d / 90, 300, 1000);
            kick(tx, ty, d * GRAVITY / (2 * vz), vz, 10);
        } else {
            kick(tx, ty, MatchCanvas.clamp(d / 14 + 320, 400, 2600), 0, 1);
        }
    }

    // a shot at the goal line it attacks, at world y ty; power 0..12
    void shoot(int ty, int power, boolean powerShot) {
        int sp = 1500 + power * 110 + stat(1) * 60;
        // nearer the goal the ball rises less, so it can still go under the bar
        int vz = (120 + power * 45 + MatchCanvas.randomRange(0, 100)) * MatchCanvas.clamp(Math.abs(attackGoalX() - ball.worldX), 25600, 51200) / 51200;
        if(powerShot) {
            sp += 900;
            vz -= 120;
            trailEnabled = true;
            MatchCanvas.flashBanner(98);
        }
        int gx = attackGoalX();
        kick(gx + (gx > 0 ? 4096 : -4096), ty, sp, vz, 3);
    }

    // the aim cursor's world y at the goal line
    static int aimY() {
        return aimMin + (aimMax - aimMin) * (MatchCanvas.aimCursorX - 69) / 35;
    }

    /**
     * The team-mate best in line with the facing direction: ahead of the player, near the line,
     * not too far.
     */
    PlayerSprite bestInLine() {
        PlayerSprite best = null;
        int bestScore = Integer.MAX_VALUE;
        for(int i = 0; i < 11; i++) {
            PlayerSprite p = team.players[i];
            if(p == this) {
                continue;
            }
            int dx = p.worldX - worldX >> 8;
            int dy = p.worldY - worldY >> 8;
            int along = dx * dirX[direction] + dy * dirY[direction] >> 8;
            int across = Math.abs(dx * dirY[direction] - dy * dirX[direction]) >> 8;
            if(along <= 8 || along > 320 || across > along) {
                continue;
            }
            int score = across * 3 + along;
            if(score < bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    // the direction of the keys held, -1 none
    private static int keyDirection() {
        int[] keys = { 128, 1, 2, 4, 8, 16, 32, 64 };
        for(int d = 0; d < 8; d++) {
            if(MatchCanvas.isKeyHeld(keys[d])) {
                return d;
            }
        }
        return -1;
    }

    public void updateAI() {
        if(Match.situation != 0) {
            restartAI();
            return;
        }
        if(this == selected && team.controller == 0) {
            keys();
            return;
        }
        if(action == 2 || action == 5 || action == 6 || action == 8) {
            return;
        }
        if(index == 0) {
            keeper();
        } else {
            cpu();
        }
    }

    // the keys' player in open play
    private void keys() {
        steering = false;
        if(action == 2 || action == 5 || action == 8) {
            return;
        }
        int keyDir = keyDirection();
        if(action == 3 || action == 4) {
            kickPower = Math.min(12, (int) (time() - chargeStart));
            if(keyDir >= 0) {
                direction = keyDir;
            }
            if(!MatchCanvas.isKeyHeld(256)) {
                release();
            }
            return;
        }
        if(keyDir >= 0) {
            direction = keyDir;
            int sp = ballOwner == this ? speed * 7 / 8 : speed;
            velocityX = dirX[keyDir] * sp >> 8;
            velocityY = dirY[keyDir] * sp >> 8;
        } else if(passTarget == this) {
            // the receiver of a pass runs to meet it until the keys take him
            meetBall();
        } else {
            velocityX = 0;
            velocityY = 0;
        }
        if(ballOwner == this) {
            if(pendingPass > 0) {
                // a second tap soon after the first lobs the ball instead
                if(MatchCanvas.isKeyTapped(256)) {
                    pendingPass = 0;
                    lob();
                } else if(--pendingPass == 0) {
                    if(Match.cursorTarget != null) {
                        pass(Match.cursorTarget, false);
                    } else {
                        kickAhead(16384, false);
                    }
                }
                return;
            }
            if(MatchCanvas.isKeyPressed(256)) {
                chargeStart = time();
                kickPower = 0;
                if(canShoot()) {
                    action = 4;
                    kickType = 3;
                } else {
                    action = 3;
                    kickType = 5;
                }
            }
        } else if(MatchCanvas.isKeyPressed(256) && action == 0) {
            slide(direction);
        }
    }

    private void release() {
        int power = kickPower;
        boolean shot = action == 4;
        previousPower = power;
        powerBarUntil = MatchCanvas.paintTicks + 20;
        kickPower = 0;
        kickType = 0;
        action = 0;
        if(ballOwner != this) {
            return;
        }
        if(shot) {
            shoot(aimY(), power, MatchCanvas.powerShotFlash);
        } else if(power < 3) {
            pendingPass = 4;
        } else {
            kickAhead(10240 + power * 5120, true);
        }
    }

    private void lob() {
        kickType = 2;
        int d;
        if(Match.cursorTarget != null) {
            d = distanceTo(Match.cursorTarget.worldX, Match.cursorTarget.worldY);
            pass(Match.cursorTarget, true);
        } else {
            d = 30720;
            kickAhead(d, true);
        }
        kickPower = Math.min(12, d / 5120);
        previousPower = kickPower;
        powerBarUntil = MatchCanvas.paintTicks + 20;
    }

    // the receiver of a pass runs to its target, or to where a ground pass stops short of it
    private void meetBall() {
        int x = targetX;
        int y = targetY;
        if(ball.worldZ == 0 && ball.velocityZ == 0) {
            int restX = ball.worldX + ball.velocityX * 15;
            int restY = ball.worldY + ball.velocityY * 15;
            if(MatchCanvas.approxDistance(restX - ball.worldX, restY - ball.worldY) < MatchCanvas.approxDistance(x - ball.worldX, y - ball.worldY)) {
                x = restX;
                y = restY;
            }
        }
        goTo(x, y, speed);
    }

    // a CPU player, or one of the keys' side the keys do not move
    private void cpu() {
        PlayerSprite owner = ballOwner;
        if(owner == this) {
            withBall();
            return;
        }
        if(passTarget == this) {
            meetBall();
            return;
        }
        if(owner != null && owner.team == team || ballState == 7) {
            goTo(homeX, homeY, speed * 3 / 4);
            return;
        }
        if(markedPlayers[team.sideIndex] == this) {
            goTo(ball.worldX, ball.worldY, speed);
            int chance = team.controller == 1 ? MatchCanvas.pickByMode(4, 7, 11) + stat(3) : 5;
            if(owner != null && cooldown == 0 && distanceTo(owner.worldX, owner.worldY) < 2816 && MatchCanvas.randomRange(0, 99) < chance) {
                slide(directionTo(ball.worldX - worldX, ball.worldY - worldY));
            }
            return;
        }
        goTo(homeX, homeY, speed * 3 / 4);
    }

    private PlayerSprite nearestOpponent() {
        PlayerSprite best = null;
        int bestD = Integer.MAX_VALUE;
        Team opponents = team.opponent();
        for(int i = 0; i < 11; i++) {
            int d = opponents.players[i].distanceTo(worldX, worldY);
            if(d < bestD) {
                bestD = d;
                best = opponents.players[i];
            }
        }
        return best;
    }

    // the team-mate with the most progress toward goal whose line is clear of opponents
    PlayerSprite bestPass() {
        PlayerSprite best = null;
        int bestScore = Integer.MIN_VALUE;
        int s = attackGoalX() > 0 ? 1 : -1;
        Team opponents = team.opponent();
        for(int i = 1; i < 11; i++) {
            PlayerSprite p = team.players[i];
            int d = distanceTo(p.worldX, p.worldY);
            if(p == this || d < 8192 || d > 61440) {
                continue;
            }
            boolean clear = true;
            for(int j = 0; j < 11 && clear; j++) {
                PlayerSprite opponent = opponents.players[j];
                clear = !MatchCanvas.isNearLine(opponent.worldX >> 8, opponent.worldY >> 8, worldX >> 8, worldY >> 8, p.worldX >> 8, p.worldY >> 8, 8);
            }
            int score = s * (p.worldX - worldX) - Math.abs(d - 24576) / 2;
            if(clear && score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    private void cpuShoot() {
        int error = team.controller == 1 ? MatchCanvas.pickByMode(9216, 6144, 4096) : 6144;
        int ty = MatchCanvas.randomRange(1536 - POST_Y, POST_Y - 1536) + MatchCanvas.randomRange(-error, error);
        boolean power = powerShotArmed[team.sideIndex];
        powerShotArmed[team.sideIndex] = false;
        shoot(ty, MatchCanvas.randomRange(6, 12), power);
    }

    // a CPU player with the ball: shoots in range, passes when pressed, else dribbles at goal
    private void withBall() {
        int gx = attackGoalX();
        if(possessionTicks > 3 && canShoot() && (Math.abs(gx - worldX) < 51200 || MatchCanvas.randomRange(0, 99) < 6)) {
            cpuShoot();
            return;
        }
        PlayerSprite near = nearestOpponent();
        int nearDistance = near.distanceTo(worldX, worldY);
        if(possessionTicks > 6 && (nearDistance < 4096 && MatchCanvas.randomRange(0, 99) < 30 || possessionTicks > 70)) {
            PlayerSprite to = bestPass();
            if(to != null) {
                pass(to, distanceTo(to.worldX, to.worldY) > 36864);
                return;
            }
        }
        int ty = worldY / 2;
        if(nearDistance < 6144 && Math.abs(near.worldY - worldY) < 4096) {
            ty += near.worldY > worldY ? -12288 : 12288;
        }
        goTo(gx, ty, speed * 7 / 8);
    }

    // the goalkeeper: dives at shots, takes loose balls in his box, else stands between ball and goal
    private void keeper() {
        Entity b = ball;
        int own = ownGoalX();
        if(ballOwner == this) {
            stop();
            if(actionTimer == 0) {
                distribute();
            }
            return;
        }
        if(ballState == 3 && lastToucher != null && lastToucher.team != team && b.velocityX != 0) {
            int t = (worldX - b.worldX) / b.velocityX;
            if(t >= 0 && t < 24) {
                int dy = b.worldY + b.velocityY * t - worldY;
                if(Math.abs(dy) > 1024 && Math.abs(dy) < 10240) {
                    action = 6;
                    actionTimer = 6;
                    velocityX = 0;
                    velocityY = MatchCanvas.clamp(dy / Math.max(t, 2) * 2, -1100, 1100);
                    direction = directionTo(0, dy);
                    return;
                }
            }
        }
        if(ballOwner == null && ballState != 3 && Math.abs(b.worldX - own) < 36864 && Math.abs(b.worldY) < 40960 && markedPlayers[team.sideIndex] != null
                && distanceTo(b.worldX, b.worldY) < markedPlayers[team.sideIndex].distanceTo(b.worldX, b.worldY)) {
            goTo(b.worldX, b.worldY, speed);
            return;
        }
        int dx = b.worldX - own;
        int dy = b.worldY;
        int d = Math.max(MatchCanvas.approxDistance(dx, dy), 1);
        int out = Math.min(6144, d / 5);
        goTo(own + (int) ((long) dx * out / d), MatchCanvas.clamp((int) ((long) dy * out / d), 1024 - POST_Y, POST_Y - 1024), speed);
    }

    // the goalkeeper throws or kicks the ball to a free team-mate
    private void distribute() {
        action = 0;
        PlayerSprite to = bestPass();
        if(to == null) {
            to = team.players[MatchCanvas.randomRange(2, 8)];
        }
        direction = directionTo(to.worldX - worldX, to.worldY - worldY);
        pass(to, distanceTo(to.worldX, to.worldY) > 30720);
    }

    /**
     * Outside open play: the taker waits for the keys or the CPU, the defending goalkeeper
     * takes his line at a penalty, and everyone else walks to his place.
     */
    private void restartAI() {
        int sit = Match.situation;
        if(action == 5 || action == 6 || action == 8) {
            return;
        }
        if(sit < 2 || sit == 9 || Match.subState == 1) {
            stop();
            return;
        }
        boolean taker = team.sideIndex == Match.restartTeam && index == Match.restartPlayer;
        if(taker) {
            if(Match.subState < 3) {
                goTo(Match.takerX, Match.takerY, speed);
            } else if(Match.subState < 9) {
                stop();
                taker();
            }
            return;
        }
        if(sit == 8 && index == 0 && team.sideIndex != Match.restartTeam) {
            goTo(ownGoalX() - (ownGoalX() > 0 ? 768 : -768), 0, speed);
            if(team.controller == 0 && Match.subState == 3) {
                if(MatchCanvas.isKeyPressed(1)) {
                    Match.penaltyDirection = Math.max(-1, Match.penaltyDirection - 1);
                } else if(MatchCanvas.isKeyPressed(16)) {
                    Match.penaltyDirection = Math.min(1, Match.penaltyDirection + 1);
                }
            }
            return;
        }
        if(sit == 2) {
            stop();
            return;
        }
        int x = homeX;
        int y = homeY;
        if(sit == 8) {
            // outside the box, or round the centre circle in the shoot-out
            if(MatchCanvas.matchPhase == 99) {
                x = (index - 5) * 3072;
                y = (team.sideIndex * 2 - 1) * 12288;
            } else if(Math.abs(x) > 88064) {
                x = x > 0 ? 88064 : -88064;
            }
        } else if(team.sideIndex != Match.restartTeam) {
            // opponents keep their distance from the ball
            int dx = x - Match.spotX;
            int dy = y - Match.spotY;
            int d = MatchCanvas.approxDistance(dx, dy);
            if(d < 23552) {
                d = Math.max(d, 1);
                x = Match.spotX + (int) ((long) dx * 23552 / d);
                y = Match.spotY + (int) ((long) dy * 23552 / d);
            }
        }
        goTo(x, y, speed);
    }

    // the taker of a restart: the keys aim and kick, the CPU kicks after a short wait
    private void taker() {
        int sit = Match.situation;
        if(team.controller == 0) {
            selected = this;
            int keyDir = keyDirection();
            if(keyDir >= 0 && Match.subState != 8) {
                direction = keyDir;
            }
            if(Match.subState == 8) {
                kickPower = Math.min(12, (int) (time() - chargeStart));
                if(!MatchCanvas.isKeyHeld(256)) {
                    previousPower = kickPower;
                    powerBarUntil = MatchCanvas.paintTicks + 20;
                    int power = kickPower;
                    kickPower = 0;
                    kickType = 0;
                    action = 0;
                    shoot(aimY(), power, MatchCanvas.powerShotFlash);
                }
                return;
            }
            if(MatchCanvas.isKeyPressed(256)) {
                if(Match.aimVisible) {
                    Match.subState = 8;
                    kickType = 3;
                    action = 4;
                    kickPower = 0;
                    chargeStart = time();
                } else {
                    restartKick(Match.cursorTarget);
                }
            }
            return;
        }
        int wait = sit == 8 ? 60 : 20;
        if(Match.situationTimer < 10000 + wait) {
            return;
        }
        if(sit == 8 || (sit == 6 || sit == 7) && canShoot() && Math.abs(attackGoalX() - worldX) < 51200) {
            if(sit == 8) {
                int side = MatchCanvas.randomRange(-1, 1);
                shoot(side * MatchCanvas.randomRange(3072, 6656), MatchCanvas.randomRange(7, 12), false);
            } else {
                cpuShoot();
            }
            return;
        }
        PlayerSprite to;
        if(sit == 4) {
            cross();
            return;
        }
        to = sit == 2 ? team.players[MatchCanvas.randomRange(6, 8)] : bestPass();
        if(to == null) {
            to = nearestMate();
        }
        restartKick(to);
    }

    // a corner crossed into the box
    private void cross() {
        int gx = attackGoalX();
        direction = directionTo(gx - worldX, -worldY);
        send(gx - (gx > 0 ? 18432 : -18432), MatchCanvas.randomRange(-10240, 10240), true);
    }

    private PlayerSprite nearestMate() {
        PlayerSprite best = null;
        int bestD = Integer.MAX_VALUE;
        for(int i = 1; i < 11; i++) {
            PlayerSprite p = team.players[i];
            int d = distanceTo(p.worldX, p.worldY);
            if(p != this && d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    // the kick of a restart to a team-mate, or ahead when there is none
    private void restartKick(PlayerSprite to) {
        int sit = Match.situation;
        boolean lofted = sit == 3 || sit == 4 || sit == 5;
        if(to == null && sit == 4) {
            cross();
            return;
        }
        if(to == null && (sit == 2 || sit == 5)) {
            // a kick-off or throw-in goes to the nearest team-mate unless the keys aim elsewhere
            to = nearestMate();
        }
        if(to == null) {
            kickAhead(sit == 3 ? 40960 : 16384, lofted);
            return;
        }
        direction = directionTo(to.worldX - worldX, to.worldY - worldY);
        pass(to, lofted || distanceTo(to.worldX, to.worldY) > 36864);
    }
}
