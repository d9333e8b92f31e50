/*
 * Keeps one process-wide SMPP transmitter session and submits text messages through it.
 * getInstance lazily creates the single object, and getSession reuses the static session while it
 * is still bound, otherwise building transmitter bind parameters from IntegrationConstants and
 * opening a new session to the configured host and port. sendTextMessage takes the session as an
 * argument, so callers get it from getSession first. Bind IO failures and any submit failure are
 * rethrown as unchecked exceptions.
 */
package com.evvatia.integration.services.sms;

import com.evvatia.integration.services.interfaces.IntegrationConstants;

import java.io.IOException;
import java.util.Date;

import net.treetechnologies.common.logger.TLogger;

import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.SMSCDeliveryReceipt;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;
import org.jsmpp.util.AbsoluteTimeFormatter;
import org.jsmpp.util.TimeFormatter;

public class SingletonSms {

	private static SingletonSms instance;
	/**
	 * Static, so every caller shares this session until it stops being bound and is replaced.
	 */
	private static SMPPSession smppSession = null;
	private static BindParameter bindParameter = null;

	/**
	 * @return Returns a SMPPSession.
	 */
	public SMPPSession getSession() {
		try {
			// A new bind happens on first use and whenever the existing session has left a bound
			// state.
			if (smppSession == null
					|| !smppSession.getSessionState().isBound()) {
				// BIND_TX binds for sending only; the null arguments are the system type and the
				// address range.
				bindParameter = new BindParameter(BindType.BIND_TX,
						IntegrationConstants.SMSC_USER_ID,
						IntegrationConstants.SMSC_PASSWORD, null,
						TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN,
						null);
				TLogger.debug("Creating session....");
				smppSession = new SMPPSession(
						IntegrationConstants.HOST_FOR_SMS,
						IntegrationConstants.PORT_FOR_SMS, bindParameter);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Callers get an unchecked exception instead of a null session.
			throw new IllegalStateException("Unable to bind SMPP session", e);
		}
		return smppSession;
	}

	/**
	 * Private constructor for Singleton pattern
	 */
	private SingletonSms() {

	}

	/**
	 * @return SingletonSms Object
	 */
	public static SingletonSms getInstance() {
		// Created on the first call; later calls return the same object.
		if (instance == null) {
			instance = new SingletonSms();
		}
		return instance;
	}

	/**
	 * Method to submit the SMS to destination
	 * 
	 * @param mSISDN
	 * @param message
	 * @param smppSession
	 */
	protected void sendTextMessage(String mSISDN, String message,
			SMPPSession smppSession) {
		TimeFormatter timeFormatter = null;
		GeneralDataCoding dataCoding = null;
		ESMClass esmClass = null;
		try {
			TLogger.debug("Message in singleton::::" + message);
			// The schedule delivery time passed below is the current time in SMPP absolute time
			// format.
			timeFormatter = new AbsoluteTimeFormatter();
			dataCoding = new GeneralDataCoding(Alphabet.ALPHA_DEFAULT);
			esmClass = new ESMClass();
			// Uses the session passed in rather than the static field, with service type "CMT",
			// the source number from IntegrationConstants and the default receipt setting; the
			// body is the message's bytes in the platform default charset.
			smppSession.submitShortMessage("CMT", TypeOfNumber.UNKNOWN,
					NumberingPlanIndicator.UNKNOWN,
					IntegrationConstants.SMSC_SRC_NO, TypeOfNumber.UNKNOWN,
					NumberingPlanIndicator.UNKNOWN, mSISDN, esmClass,
					(byte) 0, (byte) 0, timeFormatter.format(new Date()), null,
					new RegisteredDelivery(SMSCDeliveryReceipt.DEFAULT),
					(byte) 0, dataCoding, (byte) 0, message.getBytes(),
					new OptionalParameter[0]);
		}catch (Exception e) {
			e.printStackTrace();
			// Any failure, checked or not, reaches the caller as a RuntimeException.
			throw new RuntimeException("Unable to submit SMS", e);
		} finally {
			timeFormatter = null;
			dataCoding = null;
			esmClass = null;
			// Clearing bindParameter leaves the open session untouched; getSession builds new
			// parameters whenever it opens a session.
			bindParameter = null;
		}
	}

}
