/*
 * A Spring component that stores the ApplicationContext it is given and looks up an
 * ActivationCodeHandler bean by type on each getHandler call.
 */
package pl.solrivo.restserver.service.impl;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ActivationCodeHandlerFactory implements ApplicationContextAware{

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public ActivationCodeHandler getHandler(){
        // Spring's getBean by type throws if no ActivationCodeHandler bean, or more than one,
        // matches.
        return applicationContext.getBean(ActivationCodeHandler.class);
    }
}
