/**
 * One side of the match: its eleven players (index 0 the goalkeeper), its shape from a formation
 * record of form.bin, and its score.
 */
public final class Team {
    public final PlayerSprite[] players = new PlayerSprite[11];
    public PlayerSprite goalkeeper;
    // 0 home, 1 away
    public final int sideIndex;
    // 0 the keys, 1 the CPU
    public int controller;
    // attacks the goal at x = +135168
    public boolean attacksRight;
    public int goals;
    public int formation;
    // offset of the team's shape, following the ball
    public int x;
    public int y;
    public int specialCharge;
    public int specialTimer;
    /**
     * Places from the formation record: per player the x and y without the ball, then with it,
     * in world units for a side attacking right.
     */
    private final int[][] places = new int[11][4];
    private PlayerSprite lastOwner;

    public Team(int side) {
        sideIndex = side;
    }

    public Team opponent() {
        return Match.teams[1 - sideIndex];
    }

    public int attackSign() {
        return attacksRight ? 1 : -1;
    }

    public boolean hasBall() {
        return PlayerSprite.ballOwner != null && PlayerSprite.ballOwner.team == this;
    }

    /**
     * A formation record is 11 x 4 signed bytes (units of 2048) then the name's length and the
     * name.
     */
    public void setFormation(int formationIndex) {
        formation = formationIndex;
        byte[] data = MatchCanvas.formBytes;
        int offset = formationIndex * 67;
        for(int i = 0; i < 11; i++) {
            for(int k = 0; k < 4; k++) {
                places[i][k] = data[offset + i * 4 + k] * 2048;
            }
        }
        MatchCanvas.teamInfoLines[sideIndex] = new String(data, offset + 45, data[offset + 44]);
    }

    /**
     * Each frame: every player's place from the formation, mirrored for the end the side attacks
     * and shifted with the ball; the nearest outfield player presses a ball the side does not
     * have; on the keys' side, which player the keys move.
     */
    public void update() {
        Entity ball = Entity.ball;
        PlayerSprite owner = PlayerSprite.ballOwner;
        boolean attacking = owner != null ? owner.team == this : PlayerSprite.lastToucher != null && PlayerSprite.lastToucher.team == this;
        int s = attackSign();
        x = ball.worldX / 4 + (attacking ? s * 8192 : 0);
        y = ball.worldY / 3;
        int column = attacking ? 2 : 0;
        PlayerSprite nearest = null;
        int best = Integer.MAX_VALUE;
        for(int i = 0; i < 11; i++) {
            PlayerSprite p = players[i];
            if(i == 0) {
                p.homeX = s * places[0][column];
                p.homeY = s * places[0][column + 1];
                continue;
            }
            p.homeX = MatchCanvas.clamp(s * places[i][column] + x, 12288 - Entity.GOAL_X, Entity.GOAL_X - 12288);
            p.homeY = MatchCanvas.clamp(s * places[i][column + 1] + y, 2048 - Entity.HALF_WIDTH, Entity.HALF_WIDTH - 2048);
            int d = p.distanceTo(ball.worldX, ball.worldY);
            if(d < best) {
                best = d;
                nearest = p;
            }
        }
        PlayerSprite.markedPlayers[sideIndex] = owner != null && owner.team == this ? null : nearest;
        if(controller == 0) {
            chooseSelected(owner, nearest);
        }
        lastOwner = owner;
    }

    // the keys move the owner, the receiver of a pass, or the team-mate nearest to the ball
    private void chooseSelected(PlayerSprite owner, PlayerSprite nearest) {
        PlayerSprite sel = PlayerSprite.selected;
        if(sel != null && sel.action == 5) {
            return;
        }
        if(owner != null && owner.team == this && owner.index != 0) {
            PlayerSprite.selected = owner;
        } else if(PlayerSprite.passTarget != null && PlayerSprite.passTarget.team == this) {
            PlayerSprite.selected = PlayerSprite.passTarget;
        } else if(sel == null || sel.team != this || sel.index == 0 || owner != lastOwner
                || sel.distanceTo(Entity.ball.worldX, Entity.ball.worldY) > nearest.distanceTo(Entity.ball.worldX, Entity.ball.worldY) + 20480) {
            PlayerSprite.selected = nearest;
        }
    }
}
