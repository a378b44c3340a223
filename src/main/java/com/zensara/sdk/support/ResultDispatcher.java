/*
 * Passes a payment result to a handler that is created by reflection on each call. Each method
 * builds a new instance of the given class through its no-argument constructor, casts it to
 * PaymentResultHandler, and calls handleResult, or handleClose for the close case.
 * handleResultByName first loads the class from its fully qualified name. Reflection errors are
 * logged or printed and not rethrown, so the caller is not told when no handler ran. A class that
 * does not implement PaymentResultHandler throws ClassCastException out to the caller.
 */
package com.zensara.sdk.support;

import android.util.Log;

import com.zensara.sdk.interfaces.PaymentResultHandler;
import com.zensara.sdk.model.PayResult;

public final class ResultDispatcher
{
	public static void handleResultByClass(PayResult result, Class confirmerClass)
	{
		try 
        {
			//confirmerClass.newInstance = executing the default constructor
        		PaymentResultHandler confirmer = (PaymentResultHandler)confirmerClass.newInstance();
        	
        		confirmer.handleResult(result);
                
        } 
        catch (InstantiationException e) 
        {
        		Log.e(Constants2.NOTIFY_MERCHANT_TAG, e + " Interpreter class must be concrete.");
        } 
        catch (IllegalAccessException e) 
        {
        		Log.e(Constants2.NOTIFY_MERCHANT_TAG, e + " Interpreter class must have a no-arg constructor.");
        }
				
	}
	
	public static void handleResultByName(PayResult result, String confirmerClassname)
    {
        				
        try {
        		// Class.forName also initializes the class, so its static initializers run before
        		// newInstance.
        		Class confirmerClass = Class.forName(confirmerClassname);
            PaymentResultHandler confirmer = (PaymentResultHandler)confirmerClass.newInstance();
            confirmer.handleResult(result);
        } 
        catch (InstantiationException e) 
        {
            Log.e(Constants2.NOTIFY_MERCHANT_TAG, e + " Interpreter class must be concrete.");
        } 
        catch (IllegalAccessException e) 
        {
            Log.e(Constants2.NOTIFY_MERCHANT_TAG, e + " Interpreter class must have a no-arg constructor.");
        } 
        catch (ClassNotFoundException e) 
        {
            // A missing class is printed as a stack trace instead of being logged under the tag.
            e.printStackTrace();
        }
                               
    }
	
	public static void handleCloseByClass(PayResult result, Class confirmerClass)
	{
		try 
        {
			//confirmerClass.newInstance = executing the default constructor
			PaymentResultHandler confirmer = (PaymentResultHandler)confirmerClass.newInstance();
        	
        		confirmer.handleClose(result);
                
        } 
        catch (InstantiationException e) 
        {
        		Log.e(Constants2.NOTIFY_MERCHANT_TAG, e + " Interpreter class must be concrete.");
        } 
        catch (IllegalAccessException e) 
        {
        		Log.e(Constants2.NOTIFY_MERCHANT_TAG, e + " Interpreter class must have a no-arg constructor.");
        }
				
	}

	 
}
