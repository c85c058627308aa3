/*
 * Shows an effect of one or two layers above an actor, as described by a SpawnInfo, using the
 * shared Settings.frontSprite and Settings.backSprite. The constructor records the info in
 * GameState.pendingSprite and picks animations, the back transform and the offsets from the info's
 * kind, anchor, id and range. draw renders the back layer before the front one and counts each
 * call, and isReadyToRemove turns true once enough frames are drawn, unless markFinished was
 * called.
 */
package game;

import unnamed.Graphics2;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.SpawnInfo;

final class SpriteOverlay {
        private SpawnInfo spriteInfo;
        private Settings owner;
        /**
         * Front animation for each kind, indexed by spriteInfo.kind (0–10).
         */
        private static byte[] frameIds = {9, 8, 7, 5, 6, 11, 2, 3, 1, 0, 15};
        /**
         * Offsets from the actor position for each anchor, indexed by spriteInfo.anchor (0–5).
         */
        private static short[] anchorOffsetX = {-30, 30, -30, 30, 0, 0};
        private static short[] anchorOffsetY = {-20, -20, -80, -80, -80, 10};
        private int offsetX = 0;
        private int offsetY = 0;
        /**
         * Used as the position when the owner has no actor.
         */
        private int baseX = 100;
        private int baseY = 100;
        private int frameCount = 0;
        /**
         * Number of draws before isReadyToRemove can be true; the default is 1.5 × frameDivisor.
         */
        private int visibleThreshold = GameScreen.frameDivisor * 3 / 2;
        private boolean finished;
        /**
         * Transform value for the back layer, applied at each draw.
         */
        private int backPriority = -1;
        private boolean hasSecondLayer = false;
        private int extraX = 0;
        private int extraY = 0;

        public SpriteOverlay(Settings owner, SpawnInfo spriteInfo) {
            this.spriteInfo = spriteInfo;
            this.owner = owner;
            GameState.pendingSprite = spriteInfo;
            // Stage 0 only: character 22 shifts the effect by (40, 40) whatever the id; otherwise
            // ids 112, 114, 116 and 147 get fixed shifts.
            if (GameState.getStageId() == 0) {
                if (GameState.player.getCharacter() == 22) {
                    this.offsetX = 40;
                    this.offsetY = 40;
                } else if (spriteInfo.id == 112) {
                    this.offsetX = 16;
                    this.offsetY = -12;
                } else if (spriteInfo.id == 114) {
                    this.offsetX = -28;
                } else if (spriteInfo.id == 116) {
                    this.offsetX = 32;
                } else if (spriteInfo.id == 147) {
                    this.offsetX = -28;
                }
            }

            // A non-zero range sets the lifetime to range × frameDivisor.
            if (spriteInfo.range != 0) {
                this.visibleThreshold = GameScreen.frameDivisor * spriteInfo.range;
            }

            // The lifetime is then raised to at least 24, so 18 becomes 24.
            this.visibleThreshold = this.visibleThreshold <= 24 ? 24 : this.visibleThreshold;
            Settings.loadImages();
            Settings.frontSprite.setTransform(0);
            Settings.frontSprite.setAnimation(frameIds[this.spriteInfo.kind]);
            // Kinds 2 and 3 add back animation 1, with transform 2 for kind 3. Kind 8 switches the
            // front to animation 1 with transform 3, and kind 10 selects front animation 15.
            if (this.spriteInfo.kind != 0 && this.spriteInfo.kind != 1 && this.spriteInfo.kind != 4 && this.spriteInfo.kind != 5) {
                if (this.spriteInfo.kind == 2 || this.spriteInfo.kind == 3) {
                    Settings.backSprite.setAnimation(1);
                    this.hasSecondLayer = true;
                    this.backPriority = 0;
                    this.extraX = 0;
                    if (this.spriteInfo.kind == 3) {
                        this.backPriority = 2;
                    }
                } else if (this.spriteInfo.kind == 8) {
                    Settings.frontSprite.setAnimation(1);
                    Settings.frontSprite.setTransform(3);
                    this.extraX -= 16;
                    this.extraY += 16;
                } else if (this.spriteInfo.kind == 10) {
                    Settings.frontSprite.setAnimation(15);
                }
            } else {
                // Kinds 0 and 1 use back animation 14, and kinds 4 and 5 use animation 0. Kinds 0
                // and 1 shift the back layer by 2 px and −2 px, and kind 5 uses transform 6.
                if (this.spriteInfo.kind != 0 && this.spriteInfo.kind != 1) {
                    Settings.backSprite.setAnimation(0);
                } else {
                    Settings.backSprite.setAnimation(14);
                }

                this.hasSecondLayer = true;
                this.backPriority = 0;
                this.extraX = 0;
                this.extraY = 0;
                if (this.spriteInfo.kind == 0) {
                    this.extraX = 2;
                } else if (this.spriteInfo.kind == 1) {
                    this.backPriority = 2;
                    this.extraX = -2;
                } else if (this.spriteInfo.kind == 5) {
                    this.backPriority = 6;
                    this.extraX = 0;
                }
            }

            // Without an actor, the base stays at (100, 100).
            if (owner.actor != null) {
                this.baseX = owner.actor.x + anchorOffsetX[spriteInfo.anchor];
                // Anchors 2, 3 and 4 take y from the top of the actor's box minus 20 when it has
                // one. The others use the table.
                if (spriteInfo.anchor != 2 && spriteInfo.anchor != 3 && spriteInfo.anchor != 4) {
                    this.baseY = owner.actor.y + anchorOffsetY[spriteInfo.anchor];
                } else if (owner.actor.getCollisionBox() != null) {
                    this.baseY = owner.actor.y + owner.actor.getCollisionBox()[1] - 20;
                } else {
                    this.baseY = owner.actor.y + anchorOffsetY[spriteInfo.anchor];
                }
            }

            this.finished = false;
        }

        public final void draw(Graphics2 graphics) {
            Point camera = MenuScreen.getCamera();
            if (Settings.backSprite != null && this.hasSecondLayer) {
                // The transform is set on every draw because the back sprite is shared. extraX and
                // extraY apply only to this layer.
                Settings.backSprite.setTransform(this.backPriority);
                Settings.backSprite.draw(graphics, -camera.x + this.baseX + this.extraX + this.offsetX, this.offsetY - camera.y + this.baseY + this.extraY);
                Settings.backSprite.update();
                Settings.backSprite.setLooping(true);
            }

            // The front layer is drawn after the back one, so it appears on top.
            if (Settings.frontSprite != null) {
                Settings.frontSprite.draw(graphics, -camera.x + this.baseX + this.offsetX, this.offsetY - camera.y + this.baseY);
                Settings.frontSprite.update();
                Settings.frontSprite.setLooping(true);
            }

            // One count per draw call; isReadyToRemove compares it with visibleThreshold.
            ++this.frameCount;
        }

        public final boolean rewindFrame() {
            // Undoes one draw count and returns false in every case.
            --this.frameCount;
            return false;
        }

        public final void markFinished(boolean finished) {
            // Sets finished to true whatever value is passed, which keeps isReadyToRemove false
            // from then on.
            this.finished = true;
        }

        public final boolean isReadyToRemove() {
            // With a threshold of 24, true from the 24th draw on, unless finished is set.
            return !this.finished && this.frameCount >= this.visibleThreshold;
        }
}
