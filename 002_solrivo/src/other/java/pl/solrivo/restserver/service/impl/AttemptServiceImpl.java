package pl.solrivo.restserver.service.impl;

import com.weldenor.util.SharedCache;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.restserver.service.AttemptService;
import pl.solrivo.restserver.service.ParameterService;

/**
 * Obsluga prob wykonania operacji w locie czasowym
 */
public abstract class AttemptServiceImpl implements AttemptService {

        /**
         * Obsluga parametrow backendu
         */
        protected ParameterService parameterService;

        /**
         * Obsluga pamieci cache rozproszonej
         */
        private SharedCache sharedCache;

        /**
         * Tablica prob wykonywania operacji
         */
        private Map<String, AttemptHandler> attempts;

        /**
         * Ustaw obsluge parametrow backendu
         *
         * @param parameterService Obsluga parametrow backendu
         */
        @Autowired
        @Required
        public void setParameterService(ParameterService parameterService) {
            this.parameterService = parameterService;
        }

        /**
         * Ustaw obsluge pamieci cache rozproszonej
         *
         * @param sharedCache Obsluga pamieci cache rozproszonej
         */
        @Autowired
        @Required
        public void setSharedCache(SharedCache sharedCache) {
            this.sharedCache = sharedCache;
        }

        /**
         * Inicjalizacja obslugi prob wykonywania operacji
         */
        @PostConstruct
        public void initialize() {
            attempts = sharedCache.getMap(getMapName(), SharedCache.Flag.RETURN_VALUES);
        }

        /**
         * Pobierz nazwe pamieci cache
         * @return Nazwa pamieci cache
         */
        protected abstract String getMapName();

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean locked(String login) {
            boolean locked = false;
            AttemptHandler attemptHandler = attempts.get(login);
            if (attemptHandler != null) {
                locked = attemptHandler.isLocked();
            }
            return locked;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public synchronized void record(String login) {
            AttemptHandler attemptHandler = attempts.get(login);
            if (attemptHandler == null) {
                attemptHandler = new AttemptHandler(getLockPeriod(), getMaxAttemptCount());
            }
            attemptHandler.update();
            attempts.put(login, attemptHandler);
        }

        /**
         * Dlugosc okresu blokady
         * @return Dlugosc okresu blokady
         */
        protected abstract Long getLockPeriod();

        /**
         * Maksymalna ilosc prob wykonywania operacji prze okres blokady
         * @return Maksymalna ilosc prob wykonywania operacji prze okres blokady
         */
        protected abstract Integer getMaxAttemptCount();

        /**
         * {@inheritDoc}
         */
        @Override
        public void reset(String login) {
            attempts.remove(login);
        }

}
