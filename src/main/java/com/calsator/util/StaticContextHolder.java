/*
 * A Spring-managed bean that stores, in static fields, the bean factory and application context
 * Spring hands it, so code not built by Spring can look up beans through getBean.
 */
package com.calsator.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class StaticContextHolder implements BeanFactoryAware,ApplicationContextAware {

    // Static access to the Spring bean factory and application context.
	public static BeanFactory CONTEXT;
	public static ApplicationContext APPLICATION_CONTEXT;
 
   /**
    * Throws NullPointerException if called before Spring has invoked setBeanFactory.
    */
   public static Object getBean(String name) throws BeansException {
 
        return  CONTEXT.getBean(name);
    }

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		 System.out.println("\n\n\n\n\n*************CONTEXT -Double Spring context creation? \n\n\n\n"+beanFactory);
	   	   CONTEXT= beanFactory;		
	}
 
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		System.out.println("\n\n\n\n\n*************APPLICATION CONTEXT - Creation \n\n\n\n"+applicationContext);
		// Each call replaces the previous static value, so the last context set wins.
		APPLICATION_CONTEXT =applicationContext;		
	}    
 
}
