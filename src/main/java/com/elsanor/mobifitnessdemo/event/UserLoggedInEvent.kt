/*
 * An empty marker type with no state; its presence alone is the message.
 */
package com.elsanor.mobifitnessdemo.event

class UserLoggedInEvent
