package pl.solrivo.restserver.service.impl;

import java.io.Serializable;

public class AttemptHandler implements Serializable {

        private static final long serialVersionUID = -4976020373064114548L;

        /**
         * Maksymalna liczna prob
         */
        private int maxAttempts;

        /**
         * Okres po jakim byla dopuszczalna ilosc prob zostanie zresetowana
         */
        private long lockPeriod;

        /**
         * Znacznik czasu ostatniej proby
         */
        private long lastAttemptTimestamp;

        /**
         * Ilosc wykonanych prob
         */
        private int attemptCount;

        /**
         * Konstruktor obslugi blokady
         *
         * @param lockPeriod Okres blokady
         * @param maxAttempts Maksymalna liczba prob
         */
        public AttemptHandler(long lockPeriod, int maxAttempts) {
            this.lockPeriod = lockPeriod;
            this.maxAttempts = maxAttempts;
            lastAttemptTimestamp = 0L;
            attemptCount = 0;
        }

        /**
         * Modyfikacja wartosci obslugi blokady
         */
        public void update() {
            long now = System.currentTimeMillis();
            if (lastAttemptTimestamp == 0L) {
                lastAttemptTimestamp = now;
            }
            // jezeli od ostatniej proby uplynal dluzszy czas niz okres blokady
            if (now - lastAttemptTimestamp > lockPeriod) {
                // zresetuj ilosc 
                attemptCount = 1;
            }
            else {
                // inkrementuj ilosc
                attemptCount++;
            }
            // update the value of the latest access time
            lastAttemptTimestamp = now;
        }

        public int getMaxAttempts() {
            return maxAttempts;
        }

        public long getLockPeriod() {
            return lockPeriod;
        }

        public long getLastAttemptTimestamp() {
            return lastAttemptTimestamp;
        }

        public int getAttemptCount() {
            return attemptCount;
        }

        public boolean isLocked() {
            if (attemptCount >= maxAttempts) {
                long now = System.currentTimeMillis();
                // jezeli ostatnia proba zostala wykonana przed czasem krotrzszym od okresu blokady
                if ((now - lastAttemptTimestamp) <= lockPeriod) {
                    // zablokuj ponowne dzialanie
                    return true;
                }
            }
            // jezeli liczba prob nie przekroczona ponowne dzialanie dozwolone
            return false;
        }

        @Override
        public String toString() {
            return "AttemptHandler [lockPeriod=" + lockPeriod + ", maxAttempts=" + maxAttempts
                    + ", lastAttemptTimestamp=" + lastAttemptTimestamp + ", attemptCount=" + attemptCount + "]";
        }

}
