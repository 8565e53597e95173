package com.ellefen.xmlconverter.interfaces;

/**
 * Implementers report close, finish and failure events to the controller set here.
 */
public interface IConversionControllerNotifier
{
        /**
         * Identify that an object will accept a controller.
         *
         * @param controller implementer.
         */
        void setConversionController(IConversionController controller);
}
