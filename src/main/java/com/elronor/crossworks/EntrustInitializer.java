package com.elronor.crossworks;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Initializes the Entrust security engine.
 */
public class EntrustInitializer implements SecurityInitializer {

    /**
     * The engine is reached only by reflection through this name, so this class loads without that
     * library. A missing engine surfaces as ClassNotFoundException, wrapped in
     * SecurityInitializerException.
     */
    private static final String CLASS_SECURITY_ENGINE = "com.entrust.toolkit.security.fips.SecurityEngine";

    private static final String METHOD_INITIALIZE = "initialize";

    private static final String METHOD_DO_SELF_TESTS = "doSelfTests";

    private static final String METHOD_SET_ERROR_STATE = "setErrorState";

    private static final String METHOD_GET_STATE = "getState";

    /**
     * The state constants are read from the engine's public static fields at call time, so the
     * ints always match the loaded engine.
     */
    private static final String FIELD_OPERATIONAL = "OPERATIONAL";

    private static final String FIELD_OPERATIONAL_FIPS = "OPERATIONAL_FIPS";    
    
    private static final String FIELD_ERROR = "ERROR";

    private static final String FIELD_SELF_TESTING = "SELF_TESTING";

    private static final Logger logger = Logger.getLogger ( EntrustInitializer.class );
    
    /**
     * Initialize the engine in FIPS mode, retrying up to three times while it is not
     * in the OPERATIONAL_FIPS state.
     * @throws SecurityInitializerException If the engine cannot be initialized.
     */
    @Override
    public void init () throws SecurityInitializerException {
        
        int i = 0;
        Throwable last = null;
        // The state is checked first, so an engine already in OPERATIONAL_FIPS is not initialized
        // again. "i++ < 3" allows at most three initialize calls, after which the loop ends
        // whatever the state. A reflection failure in either state read throws out of init.
        while ( getState () != getOperationalFipsState () && i++ < 3 ) {
            try {
		initialize ( true );
            }
            catch ( SecurityInitializerException e ) {
                // Only failures whose unwrapped cause is a SecurityException are retried. Anything
                // else, such as a missing class, is rethrown at once.
                if ( e.getCause() instanceof SecurityException ) {
                    last = e;
                    logger.warn ( "Error initializing Entrust provider in FIPS mode, " +
                                  "retrying", e );
                }
                else {
                    throw e;
                }
            }
        }
        if ( getState () != getOperationalFipsState () ) {
            throw new SecurityInitializerException
                ( "Unable to initialize Entrust FIPS security engine", last );
        }
    }

    /**
     * Initialize the engine.
     * @param fipsMode Whether to initialize the engine in FIPS mode.
     * @throws SecurityInitializerException If the engine cannot be initialized.
     */
    public void initialize ( boolean fipsMode ) throws SecurityInitializerException {
        try {
            Class cls = getSecurityEngineClass ();

            if ( logger.isDebugEnabled () ) {
                // Package details come from the jar manifest. Attributes absent there are logged
                // as null.
                Package pkg =  cls.getPackage();
                logger.debug ( "-----FIPS Library-----" );
                logger.debug ( "Implementation-Vendor: " + pkg.getImplementationVendor() );
                logger.debug ( "Implementation-Title: " + pkg.getImplementationTitle() );
                logger.debug ( "Implementation-Version: " + pkg.getImplementationVersion() );
                logger.debug ( "Specification-Vendor: " + pkg.getSpecificationVendor() );
                logger.debug ( "Specification-Title: " + pkg.getSpecificationTitle() );
                logger.debug ( "Specification-Version: " + pkg.getSpecificationVersion() );
                logger.debug ( "----------" );
            }

            Method method = cls.getMethod( METHOD_INITIALIZE,
                                           new Class[] { boolean.class } );
            // The method is static, so the invoke target is null. The flag is boxed to match the
            // boolean parameter.
            method.invoke ( null, new Object[] { fipsMode ? Boolean.TRUE : Boolean.FALSE } );
        }
        catch ( Exception e ) {
            // getCause unwraps the engine's own exception so init can inspect it for
            // SecurityException.
            throw new SecurityInitializerException
                ( "Unable to initialize Entrust FIPS security engine", getCause ( e ) );
        }
    }

    /**
     * Run self-tests.
     * @throws SecurityInitializerException If the self-tests cannot be run.
     */
    public void doSelfTests () throws SecurityInitializerException {
        try {
            Method method = getSecurityEngineClass().getMethod( METHOD_DO_SELF_TESTS,
                                                                new Class[0] );
            method.invoke ( null, new Object[0] );
        }
        catch ( Exception e ) {
            throw new SecurityInitializerException
                ( "Unable to run Entrust FIPS self-tests", getCause ( e ) );
        }
    }

    /**
     * Set the error state with a log message.
     * @param message The log message.
     * @throws SecurityInitializerException If the error state cannot be set.
     */
    public void setErrorState ( String message ) throws SecurityInitializerException {
        try {
            Method method = getSecurityEngineClass().getMethod
                ( METHOD_SET_ERROR_STATE, new Class[] { String.class } );
            method.invoke ( null, new Object[] { message } );
        }
        catch ( Exception e ) {
            // A SecurityException from the engine is absorbed, so this call never fails for that
            // cause. All other failures are wrapped and thrown.
            if ( !( getCause ( e ) instanceof SecurityException ) ) {
                throw new SecurityInitializerException
                    ( "Unable to set Entrust FIPS error state", getCause ( e ) );
            }
        }
    }

    /**
     * Get the engine state.
     * @return OPERATIONAL, OPERATIONAL_FIPS, ERROR, or SELF_TESTING
     * @throws SecurityInitializerException If the state cannot be read.
     */
    public int getState () throws SecurityInitializerException {
        try {
            Method method = getSecurityEngineClass().getMethod( METHOD_GET_STATE,
                                                                          new Class[0] );
            // The result must be an Integer. Any other return type raises ClassCastException,
            // which is wrapped like other failures.
            return ( (Integer) method.invoke ( null, new Object[] { } ) ).intValue ();
        }
        catch ( Exception e ) {
            throw new SecurityInitializerException
                ( "Unable to set Entrust FIPS error state", getCause ( e ) );
        }
    }

    /**
     * Get the OPERATIONAL value.
     * @return The OPERATIONAL int value.
     * @throws SecurityInitializerException If the value cannot be read.
     */
    public int getOperationalState () throws SecurityInitializerException {
        try {
            Field field = getSecurityEngineClass().getField ( FIELD_OPERATIONAL );
            // get(null) reads a static field. A non-Integer value fails the cast and is wrapped.
            return ( (Integer) field.get ( null ) ).intValue();
        }
        catch ( Exception e ) {
            throw new SecurityInitializerException
                ( "Unable to get Entrust OPERATIONAL state value", getCause ( e ) );
        }
    }
    
    /**
     * Get the OPERATIONAL_FIPS value.
     * @return The OPERATIONAL_FIPS int value.
     * @throws SecurityInitializerException If the value cannot be read.
     */
    public int getOperationalFipsState () throws SecurityInitializerException {
        try {
            Field field = getSecurityEngineClass().getField ( FIELD_OPERATIONAL_FIPS );
            return ( (Integer) field.get ( null ) ).intValue();
        }
        catch ( Exception e ) {
            throw new SecurityInitializerException
                ( "Unable to get Entrust OPERATIONAL_FIPS state value", getCause ( e ) );
        }
    }
    
    /**
     * Get the ERROR value.
     * @return The ERROR int value.
     * @throws SecurityInitializerException If the value cannot be read.
     */
    public int getErrorState () throws SecurityInitializerException {
        try {
            Field field = getSecurityEngineClass().getField ( FIELD_ERROR );
            return ( (Integer) field.get ( null ) ).intValue();
        }
        catch ( Exception e ) {
            throw new SecurityInitializerException
                ( "Unable to get Entrust ERROR state value", getCause ( e ) );
        }
    }
    
    /**
     * Get the SELF_TESTING value.
     * @return The SELF_TESTING int value.
     * @throws SecurityInitializerException If the value cannot be read.
     */
    public int getSelfTestingState () throws SecurityInitializerException {
        try {
            Field field = getSecurityEngineClass().getField ( FIELD_SELF_TESTING );
            return ( (Integer) field.get ( null ) ).intValue();
        }
        catch ( Exception e ) {
            throw new SecurityInitializerException
                ( "Unable to get Entrust SELF_TESTING state value", getCause ( e ) );
        }
    }

    /**
     * Get the Entrust engine class object.
     * @return The Entrust engine class object.
     * @throws ClassNotFoundException If the engine class is not available.
     */
    private Class getSecurityEngineClass () throws ClassNotFoundException {
        return Class.forName ( CLASS_SECURITY_ENGINE );
    }

    /**
     * Get the cause of h.
     * @param h The exception.
     * @return The cause of h.
     */
    private Throwable getCause ( Exception h ) {
        // Only InvocationTargetException is unwrapped, and only one level. Reflection errors such
        // as NoSuchMethodException pass through as they are.
        return h instanceof InvocationTargetException ? h.getCause() : h;
    }
}
