/*
 * Job sets up and runs one conversion between a caller's source and result through an adapter,
 * wiring it for the to-XML side or the from-XML side according to the converter's direction. The
 * constructor registers the source, the result and any byte or char bridge as cancel or finish
 * listeners and as controller-notified objects. It then either runs the conversion at once, defers
 * it until a bridged stream is closed (bosClosed), or hands the runner to a pull result that
 * drives it later. Every status change goes through m_jobStatus under its lock, and only the first
 * finish or cancel while RUNNING takes effect. SAX and TrAX error callbacks funnel into OnCancel,
 * which tells the cancel listeners and then the caller's ErrorHandler or, if there is none, the
 * caller's ErrorListener.
 */
package com.ellefen.xmlconverter.impl;

import com.ellefen.xmlconverter.Configuration;
import com.ellefen.xmlconverter.Conversion;
import com.ellefen.xmlconverter.ConversionStatus;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.edi.EDIParserListener;
import com.ellefen.xmlconverter.adapter.platform.NameTable;
import com.ellefen.xmlconverter.exception.ConverterCancelledException;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.ICancellable;
import com.ellefen.xmlconverter.interfaces.IConversionController;
import com.ellefen.xmlconverter.interfaces.IConversionControllerNotifier;
import com.ellefen.xmlconverter.interfaces.IDispatchable;
import com.ellefen.xmlconverter.interfaces.IFinishable;
import com.ellefen.xmlconverter.interfaces.ISource2XHandler;
import com.ellefen.xmlconverter.platform.ByteBridge;
import com.ellefen.xmlconverter.platform.CharBridge;
import com.ellefen.xmlconverter.platform.ExceptionListenerQueue;
import com.ellefen.xmlconverter.platform.FinishedListenerQueue;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Job extends Conversion implements IConversionController {
	
	/**
	 * Serves both as the job's status and as the lock for every state change; once it leaves
	 * RUNNING, later finish and cancel calls return without effect.
	 */
	protected JobStatus m_jobStatus = new JobStatus();

	protected Smart.SmartSource m_source;
	protected Smart.SmartResult m_result;
	private AdapterBase m_adapter;
	private Configuration m_configuration;
	private ExceptionListenerQueue m_cancelListeners = new ExceptionListenerQueue();
	private FinishedListenerQueue m_finishedListeners = new FinishedListenerQueue();

	private ErrorHandler m_callersErrorHandler;
	private ErrorListener m_callersErrorListener;
	/**
	 * The object whose runToEnd drives the conversion; bosClosed runs it only while it is
	 * non-null, so clearing it hands control elsewhere.
	 */
	private IDispatchable m_runner;

	/**
	 * The constructor may run the whole conversion before it returns; any failure in setup or in
	 * the run is wrapped, reported, turned into a cancel and rethrown.
	 */
	public Job(
		ConverterImpl converter,
		Smart.SmartSource source,
		Smart.SmartResult result,
		AdapterBase adapter,
		Configuration configuration,
		ErrorHandler callersErrorHandler,
		ErrorListener callersErrorListener)
		throws ConverterException {

		m_adapter = adapter;
		m_source = source;
		m_result = result;
		m_configuration = configuration;
		m_callersErrorHandler = callersErrorHandler;
		m_callersErrorListener = callersErrorListener;

		ConverterListener cl = null;

		try {
			cl = m_configuration.getConverterListener();
			m_adapter.setConverterListener(cl);
			// Registering source and result before their URL streams are opened means a failure
			// while opening still reaches them through OnCancel in the catch below.
			RegisterHandlers(m_source);
			if (m_source instanceof Smart.SmartUrlSource) {
				((Smart.SmartUrlSource) m_source).CreateInputStream();
			}
			RegisterHandlers(m_result);
			if (m_result instanceof Smart.SmartUrlResult) {
				((Smart.SmartUrlResult) m_result).CreateOutputStream();
			}
			// the schema and XQuery directions convert to XML too
			if (converter.getDirection() == ConverterImpl.TO_XML
				|| converter.getDirection() == ConverterImpl.TO_SCHEMA
				|| converter.getDirection() == ConverterImpl.TO_XQUERY) {

				RunToXml(converter);
			} else {
				RunFromXml(converter);
			}
		} catch (Exception e) {
			ConverterException ce = ConverterException.WrapAsConverterException(e);
			// Only an EDI parser listener is told of the failure directly here, and an error from
			// that call is dropped so the original exception is the one thrown.
			if (cl instanceof EDIParserListener) {
				try {
					cl.fatalError(ce);
				} catch (Exception eee) {
				}
			}
			// OnCancel runs before the rethrow so that listeners and the caller's handlers see the
			// failure even though construction fails.
			OnCancel(e);
			throw ce;
		}
	}

	public ConversionStatus getConversionStatus() {
		return m_jobStatus;
	}

	public void conversionFinished(IConversionControllerNotifier sender) throws IOException {
		// Finished listeners are told before the status changes, and a second call after finish or
		// cancel does nothing.
		synchronized (m_jobStatus) {
			if (m_jobStatus.getStatus() != ConversionStatus.RUNNING) {
				return;
			}
			m_finishedListeners.sendFinished();
			m_jobStatus.setFinished();
		}
	}

	private void RegisterHandlers(Object o) {
		if (o instanceof ICancellable) {
			m_cancelListeners.addListener((ICancellable) o);
		}
		if (o instanceof IFinishable) {
			m_finishedListeners.addListener((IFinishable) o);
		}
		if (o instanceof IConversionControllerNotifier) {
			((IConversionControllerNotifier) o).setConversionController(this);
		}
	}

	protected void RunFromXml(ConverterImpl converter) throws Exception {

		// Tell adapter that it's result is managed.

		if (m_source instanceof Smart.SmartPushXmlSource) {
			m_adapter.setConversionController(this);
		}

		ByteBridge byteBridge = null;
		CharBridge charBridge = null;
		// A pull stream result needs a sender that can be pulled step by step, so the sender is
		// built with this flag.
		boolean pullResult = m_result instanceof Smart.SmartPullStreamResult;

		ISource2XHandler sender;

		// When the caller writes the source data itself, a bridge links the two ends: the caller
		// writes into the bridge's writer or output stream, and a new stream source reads the
		// other end and feeds the adapter's XHandler.
		if (m_source instanceof Smart.SmartPushStreamSource) {
			if (m_source instanceof Smart.SmartTextWriterSource) {
				charBridge = new CharBridge(m_configuration);
				
				RegisterHandlers(charBridge);
				((Smart.SmartTextWriterSource) m_source).setCharacterStream(
					charBridge.getWriter());
				Smart.SmartSource ss = Smart.CreateSmartSource(new StreamSource(charBridge.getReader()));
				sender = ss.getXHandlerSender(pullResult);
			} else {
				byteBridge = new ByteBridge(m_configuration);
				RegisterHandlers(byteBridge);
				((Smart.SmartOutputStreamSource) m_source).setByteStream(
					byteBridge.getOutputStream());
				Smart.SmartSource ss = Smart.CreateSmartSource(new StreamSource(byteBridge.getInputStream()));
				sender = ss.getXHandlerSender(pullResult);
			}
			sender.setXHandler(m_adapter.getXHandler());
		} else {
			sender = m_source.getXHandlerSender(pullResult);
			sender.setXHandler(m_adapter.getXHandler());
		}

		RegisterHandlers(sender);

		// the sender, or else the source, drives the conversion

		if (sender instanceof IDispatchable) {
			m_runner = (IDispatchable) sender;
		} else {
			if (m_source instanceof IDispatchable) {
				m_runner = (IDispatchable) m_source;
			}
		}
	
		m_adapter.setResult(m_result);

		// A pull result with no runner gets null and is registered again; a pull result with a
		// runner takes it over, and m_runner is cleared so bosClosed will not run it a second
		// time.
		if (m_result instanceof Smart.SmartPullStreamResult
			&& m_runner == null) {
			((Smart.SmartPullStreamResult) m_result).setRunner(null, m_configuration);
			RegisterHandlers(m_result);
		} else if (
			m_result instanceof Smart.SmartPullStreamResult
				&& m_runner != null) {
			((Smart.SmartPullStreamResult) m_result).setRunner(m_runner, m_configuration);
			m_runner = null;
		} else if (m_runner != null) {
			// With a bridge, the run waits until the bridge's stream is closed and the bridge
			// calls bosClosed; without one it runs now.
			if (byteBridge != null) {
				byteBridge.setConversionController(this);
			} else {
				if (charBridge != null) {
					charBridge.setConversionController(this);
				} else {
					runConversionNow();
				}
			}
		}
	}

	/**
	 * Called when a bridged stream is closed; a failing run cancels the job, ignores any error
	 * from the cancel, and throws the wrapped cause.
	 */
	public void bosClosed(IConversionControllerNotifier sender) throws ConverterException {
		try {
			if (m_runner != null) {
				runConversionNow();
			}
		} catch (Exception e) {
			try {
				OnCancel(e);
			} catch (Exception ee) {
			}
			throw ConverterException.WrapAsConverterException(e);
		}
	}

	/**
	 * Requires m_runner to be set; once the run ends the job is marked finished, which has no
	 * effect if it was already cancelled.
	 */
	private void runConversionNow() throws Exception {
		m_runner.runToEnd();
		this.conversionFinished(null);
	}

	private void RunToXml(ConverterImpl converter) throws Exception {

		// three cases: the user hands us a push result, a pull stream result or a pull XML result.

		ByteBridge byteBridge = null;
		CharBridge charBridge = null;

		if (m_source instanceof Smart.SmartPushStreamSource) {
			if (m_source instanceof Smart.SmartTextWriterSource) {
				charBridge = new CharBridge(m_configuration);
				RegisterHandlers(charBridge);
				((Smart.SmartTextWriterSource) m_source).setCharacterStream(
					charBridge.getWriter());
				// As on the from-XML side, the adapter reads the far end of a bridge that the
				// caller writes into.
				m_adapter.setSource(Smart.CreateSmartSource(new StreamSource(charBridge.getReader())));
			} else {
				byteBridge = new ByteBridge(m_configuration);
				RegisterHandlers(byteBridge);
				((Smart.SmartOutputStreamSource) m_source).setByteStream(
					byteBridge.getOutputStream());
				m_adapter.setSource(Smart.CreateSmartSource(new StreamSource(byteBridge.getInputStream())));
			}
		} else {
			m_adapter.setSource(m_source);
		}

		if (m_result instanceof Smart.SmartPushXmlResult
			|| m_result instanceof Smart.SmartPushStreamResult) {
			// For push results the adapter itself is the runner.
			m_runner = m_adapter;
			// The XQuery direction hands the adapter the whole result rather than an XML writer, so
			// an XML-only result is refused.
			if (converter.getDirection() == ConverterImpl.TO_XQUERY) {
				if (m_result.isXmlOnly()) {
					throw new ConverterException(Translate.format("job.XQisText"));
				}
				m_adapter.setResult(m_result);
			} else {
				m_adapter.setXWriter(m_result.getXWriter());
			}
			converter.initTo(m_adapter);
			// A bridged source has no data until the caller writes and closes it, so the run is
			// left to bosClosed.
			if (byteBridge != null || charBridge != null) {
				// pushed sources run once their stream is closed
			} else {
				runConversionNow();
			}
		} else if (
			m_result instanceof Smart.SmartPullStreamResult) {

			((Smart.SmartPullStreamResult) m_result).setRunner(m_adapter, m_configuration);
			m_adapter.setXWriter(m_result.getXWriter());
			converter.initTo(m_adapter);
	
		} else //SmartPullXmlResult:
			{

			((Smart.SmartPullXmlResult) m_result).setRunner(m_adapter);

			// The adapter's name table is reused when it has one; otherwise a new one is made, and
			// isNew tells the writer which case applies.
			NameTable nameTable = m_adapter.getNameTable();

			boolean isNew;
			if (nameTable == null) {
				isNew = true;
				nameTable = new NameTable();

			} else {
				isNew = false;
			}

			m_adapter.setXWriter(
				((Smart.SmartPullXmlResult) m_result).getXWriter(nameTable, isNew));

			converter.initTo(m_adapter);

			// The run starts here only if the result is dispatchable and no bridge is waiting for
			// data; otherwise it waits for the result to be pulled or for bosClosed.
			if (m_result instanceof IDispatchable) {
				m_runner = (IDispatchable) m_result;
				if (byteBridge == null && charBridge == null) {
					runConversionNow();
				}
			}
		}
	}

	/**
	 * Only the first cancel while RUNNING takes effect; the caller's ErrorHandler is preferred
	 * over its ErrorListener, and anything they throw is swallowed so the cancel still completes.
	 */
	private void OnCancel(Throwable t) {

		// multiple threads and whatnot, so must be resilient:
		synchronized (m_jobStatus) {
			if (m_jobStatus.getStatus() != ConversionStatus.RUNNING) {
				return;
			}
			m_cancelListeners.sendException(t);
			m_jobStatus.setException(t);
			if (m_callersErrorHandler != null) {
				try {
					m_callersErrorHandler.fatalError(
						ConverterException.WrapAsSAXParseException(t));
				} catch (Exception eee) {
				}
			} else if (m_callersErrorListener != null) {
				try {
					m_callersErrorListener.fatalError(
						ConverterException.WrapAsTransformerException(t));
				} catch (Exception eee) {
				}
			}
		}
	}

	/**
	 * Cancels like OnCancel but does not call the caller's handlers; it is used when one of those
	 * handlers itself threw, so its own exception is not reported back to it.
	 */
	private void OnCancelNoNotify(Throwable t) {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getStatus() != ConversionStatus.RUNNING) {
				return;
			}
			m_cancelListeners.sendException(t);
			m_jobStatus.setException(t);
		}
	}

	public void conversionException(
		IConversionControllerNotifier sender,
		Exception e) {
		OnCancel(e);
	}

	public void cancel() {
		OnCancel(new ConverterCancelledException());
	}

	public void cancel(Throwable t) {
		if (t == null) {
			t = new ConverterCancelledException();
		}
		OnCancel(t);
	}

	/**
	 * Recoverable SAX errors are treated as fatal.
	 */
	public void error(SAXParseException e) throws SAXException {
		fatalError(e);
	}

	public void fatalError(SAXParseException e) throws SAXException {

		// If the job already failed, that first exception is thrown instead of e; otherwise e
		// cancels the job, which also reports it to the caller, and is then rethrown.
		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null) {
				throw ConverterException.WrapAsSAXException(m_jobStatus.getException());
			}
			cancel(e);
			throw e;
		}
	}

	/**
	 * A warning is passed to the caller's ErrorHandler first, else its ErrorListener; if that
	 * handler throws, the job is cancelled and the handler's exception is rethrown.
	 */
	public void warning(SAXParseException e) throws SAXException {

		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null) {
				throw ConverterException.WrapAsSAXException(m_jobStatus.getException());
			}
			if (m_callersErrorHandler != null) {
				try {
					m_callersErrorHandler.warning(
						ConverterException.WrapAsSAXParseException(e));
				} catch (Exception ee) {
					OnCancelNoNotify(ee);
					throw ConverterException.WrapAsSAXException(ee);
				}
			} else {
				if (m_callersErrorListener != null) {
					try {
						m_callersErrorListener.warning(
							ConverterException.WrapAsTransformerException(e));
					} catch (Exception ee) {
						OnCancelNoNotify(ee);
						throw ConverterException.WrapAsSAXException(ee);
					}
				}
			}
		}
	}

	/**
	 * Recoverable TrAX errors are treated as fatal too.
	 */
	public void error(TransformerException e) throws TransformerException {
		fatalError(e);
	}

	/**
	 * Mirrors the SAX fatalError: the first recorded exception wins, else e cancels the job and is
	 * rethrown.
	 */
	public void fatalError(TransformerException e) throws TransformerException {
		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null) {
				throw ConverterException.WrapAsTransformerException(m_jobStatus.getException());
			}
			cancel(e);
			throw e;
		}
	}

	/**
	 * Unlike the SAX warning, this one prefers the caller's ErrorListener and falls back to its
	 * ErrorHandler, with the same cancel on a throwing handler.
	 */
	public void warning(TransformerException e) throws TransformerException {

		synchronized (m_jobStatus) {
			if (m_jobStatus.getException() != null) {
				throw ConverterException.WrapAsTransformerException(m_jobStatus.getException());
			}
			if (m_callersErrorListener != null) {
				try {
					m_callersErrorListener.warning(e);
				} catch (Exception ee) {
					OnCancelNoNotify(ee);
					throw ConverterException.WrapAsTransformerException(ee);
				}
			} else if (m_callersErrorHandler != null) {
				try {
					m_callersErrorHandler.warning(
						ConverterException.WrapAsSAXParseException(e));
				} catch (Exception ee) {
					OnCancelNoNotify(ee);
					throw ConverterException.WrapAsTransformerException(ee);
				}
			}
		}
	}
}
