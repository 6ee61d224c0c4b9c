/*
 * Stores ISDN network settings as a JPA entity: a lazily loaded list of brick controllers,
 * incoming, outgoing and two-way channel bounds, a 56k bandwidth flag, and layer 2/3 window and
 * packet sizes. Public accessors and controller methods go through static pcGet/pcSet helpers,
 * which read or write the field directly when no OpenJPA state manager is attached and otherwise
 * notify it so lazy loading and change tracking work. isComplete accepts the settings only when
 * controllers exist and are complete and every numeric setting falls within the
 * IsdnIoCommonSettings limits. The remaining code implements the OpenJPA PersistenceCapable
 * contract, numbering the 11 local fields after the superclass's managed fields, and
 * Externalizable serialization whose read order mirrors the write order.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.transport.isdn.IsdnIoCommonSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * Joined inheritance gives this class its own table whose OID column joins to the parent
 * NetworkSettings row; the class is abstract, so only subclasses are stored.
 */
@Entity
@Table(name = "IsdnNetworkSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class IsdnNetworkSettings extends NetworkSettings implements PersistenceCapable, Externalizable {
	
	/**
	 * Attribute name used in the controller query; it must stay equal to the field name
	 * controllers or the query will not match the mapping.
	 */
	private static final String ATTR_CONTROLLERS = "controllers";

	/**
	 * Loaded lazily, so outside the accessors the field may not be populated yet. Only PERSIST
	 * cascades, so new controllers are saved with the settings but removals and merges are not
	 * cascaded.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@JoinTable(name = "IsdnNetworkSettingsControllers",
		joinColumns = @JoinColumn(name = "IsdnNetworkSettingsOID"),
		inverseJoinColumns = @JoinColumn(name = "BrickControllerOID"))
	List<BrickController> controllers = new ArrayList<BrickController>();

	/**
	 * False on construction; copied, compared and serialized along with the channel and layer
	 * values.
	 */
	@Column(name = "Bandwidth56KLimit")
	boolean bandwidthLimitedTo56k = false;

	/**
	 * Each channel bound starts at -1, so a new instance holds three unset pairs; validateChannels
	 * treats a pair as consistent only when both ends are set or both are negative.
	 */
	@Column(name = "LIC")
	int lowestIncomingChannel = -1;

	@Column(name = "HIC")
	int highestIncomingChannel = -1;

	@Column(name = "LOC")
	int lowestOutgoingChannel = -1;

	@Column(name = "HOC")
	int highestOutgoingChannel = -1;

	@Column(name = "LTC")
	int lowestTwoWayChannel = -1;

	@Column(name = "HTC")
	int highestTwoWayChannel = -1;

	/**
	 * Layer sizes start at 0; isComplete rejects them unless they fall in the IsdnIoCommonSettings
	 * ranges or packet-size list.
	 */
	@Column(name = "L2WindowSize")
	int layer2WindowSize;

	@Column(name = "L3WindowSize")
	int layer3WindowSize;

	@Column(name = "L3PacketSize")
	int layer3PacketSize;

	/**
	 * Returns the NetworkSettings for a given BrickController
	 * 
	 * @param controller
	 *            {@link BrickController} to check for
	 * @return {@link Collection} of IsdnNetworkSettings
	 */
	public static Collection<IsdnNetworkSettings> getNetworkSettingsForController(
			BrickController controller) {
		// Declared outside the try so the finally block can close it; it stays null if
		// createLegacyQuery throws, which the null check covers.
		LegacyQuery query = null;
		try {
			// Built on the entity manager current for the calling context, so the result reflects
			// that persistence context.
			query = PersistenceUtil.createLegacyQuery(PersistenceUtil
					.currentEntityManager(), IsdnNetworkSettings.class);
			// Matches settings whose controllers collection contains the given controller, so one
			// controller can yield several settings objects.
			query.appendCollectionContains(ATTR_CONTROLLERS, controller);
			return query.execute();
		} finally {
			// Closing in finally releases the query whether execute returns or throws.
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Associate a BrickController with the IsdnNetworkSettings. Also removes
	 * any other controller with the same brick and controller index.
	 * 
	 * @param controller
	 *            {@link BrickController} to associate
	 */
	public void addController(BrickController controller) {
		// Returning early on a controller already in the list, by BrickController.equals, keeps
		// the add idempotent and skips the brick and index clean-up.
		if (controller == null || pcGetcontrollers(this).contains(controller)) {
			return;
		}

		// Make sure we don't have another controller with same brick
		// and controller index
		this.removeController(controller.getBrick(), controller
				.getControllerIndex());

		// Add New Controller
		pcGetcontrollers(this).add(controller);

		return;
	}

	/**
	 * Removes the specified BrickController from this collection
	 * 
	 * @param controller
	 */
	public void removeController(BrickController controller) {
		// A null controller is ignored instead of passed to List.remove.
		if (controller == null) {
			return;
		}

		// Remove the Controller
		pcGetcontrollers(this).remove(controller);
	}

	/**
	 * Remove any controller matching the brick and controller number. Used
	 * to ensure no duplicates
	 * 
	 * @param brick
	 *            Brick of the controller; nothing is removed if <code>null</code>.
	 * @param controllerNumber
	 *            Number of controller; nothing is removed if out of range.
	 */
	public void removeController(Brick brick, int controllerNumber) {
		// Guards return before touching the list: a null brick, an index outside 0 to 127, or an
		// empty list all leave the controllers unchanged.
		if (brick == null || (controllerNumber < 0)
				|| (controllerNumber > 127)
				|| pcGetcontrollers(this).size() == 0) {
			return;
		}

		// Remove all controllers matching brick and number
		for (Iterator<BrickController> it = ((List<BrickController>) pcGetcontrollers(this))
				.iterator(); it.hasNext();) {
			BrickController c = it.next();
			// Controllers with a null brick never match, and the brick must be equal by equals
			// while the index must be identical.
			if (c.getBrick() != null && c.getBrick().equals(brick)
					&& c.getControllerIndex() == controllerNumber) {
				it.remove();
			}
		}
		return;
	}

	/**
	 * Removes all controllers from this collection.
	 */
	public void removeAllControllers() {
		// Goes through pcGetcontrollers so a lazy list is loaded before clearing; clearing an
		// empty list is harmless.
		pcGetcontrollers(this).clear();
	}

	/**
	 * Returns an unmodifiable list of BrickControllers
	 * 
	 * @return unmodifiable <code>List</code> of BrickControllers
	 */
	public List<BrickController> getControllers() {
		// The view reflects later changes but rejects mutation with UnsupportedOperationException,
		// so callers must use add and remove, which apply the duplicate rules.
		return Collections.unmodifiableList(pcGetcontrollers(this));
	}

	/**
	 * Gets the bandwidthLimitedTo56k.
	 * 
	 * @return Returns the bandwidthLimitedTo56k.
	 */
	public final boolean isBandwidthLimitedTo56k() {
		// Each public accessor delegates to its pc helper so any attached state manager sees the
		// read or write; the setters store values without range checks, which are left to
		// isComplete.
		return pcGetbandwidthLimitedTo56k(this);
	}

	/**
	 * Sets the bandwidthLimitedTo56k.
	 * 
	 * @param bandwidthLimitedTo56k
	 *            The bandwidthLimitedTo56k to set.
	 */
	public final void setBandwidthLimitedTo56k(boolean bandwidthLimitedTo56k) {
		pcSetbandwidthLimitedTo56k(this, bandwidthLimitedTo56k);
	}

	/**
	 * Gets the lowestIncomingChannel.
	 * 
	 * @return Returns the lowestIncomingChannel.
	 */
	public final int getLowestIncomingChannel() {
		return pcGetlowestIncomingChannel(this);
	}

	/**
	 * Sets the lowestIncomingChannel.
	 * 
	 * @param lowestIncomingChannel
	 *            The lowestIncomingChannel to set.
	 */
	public final void setLowestIncomingChannel(int lowestIncomingChannel) {
		pcSetlowestIncomingChannel(this, lowestIncomingChannel);
	}

	/**
	 * Gets the highestIncomingChannel.
	 * 
	 * @return Returns the highestIncomingChannel.
	 */
	public final int getHighestIncomingChannel() {
		return pcGethighestIncomingChannel(this);
	}

	/**
	 * Sets the highestIncomingChannel.
	 * 
	 * @param highestIncomingChannel
	 *            The highestIncomingChannel to set.
	 */
	public final void setHighestIncomingChannel(int highestIncomingChannel) {
		pcSethighestIncomingChannel(this, highestIncomingChannel);
	}

	/**
	 * Gets the lowestOutgoingChannel.
	 * 
	 * @return Returns the lowestOutgoingChannel.
	 */
	public final int getLowestOutgoingChannel() {
		return pcGetlowestOutgoingChannel(this);
	}

	/**
	 * Sets the lowestOutgoingChannel.
	 * 
	 * @param lowestOutgoingChannel
	 *            The lowestOutgoingChannel to set.
	 */
	public final void setLowestOutgoingChannel(int lowestOutgoingChannel) {
		pcSetlowestOutgoingChannel(this, lowestOutgoingChannel);
	}

	/**
	 * Gets the highestOutgoingChannel.
	 * 
	 * @return Returns the highestOutgoingChannel.
	 */
	public final int getHighestOutgoingChannel() {
		return pcGethighestOutgoingChannel(this);
	}

	/**
	 * Sets the highestOutgoingChannel.
	 * 
	 * @param highestOutgoingChannel
	 *            The highestOutgoingChannel to set.
	 */
	public final void setHighestOutgoingChannel(int highestOutgoingChannel) {
		pcSethighestOutgoingChannel(this, highestOutgoingChannel);
	}

	/**
	 * Gets the lowestTwoWayChannel.
	 * 
	 * @return Returns the lowestTwoWayChannel.
	 */
	public final int getLowestTwoWayChannel() {
		return pcGetlowestTwoWayChannel(this);
	}

	/**
	 * Sets the lowestTwoWayChannel.
	 * 
	 * @param lowestTwoWayChannel
	 *            The lowestTwoWayChannel to set.
	 */
	public final void setLowestTwoWayChannel(int lowestTwoWayChannel) {
		pcSetlowestTwoWayChannel(this, lowestTwoWayChannel);
	}

	/**
	 * Gets the highestTwoWayChannel.
	 * 
	 * @return Returns the highestTwoWayChannel.
	 */
	public final int getHighestTwoWayChannel() {
		return pcGethighestTwoWayChannel(this);
	}

	/**
	 * Sets the highestTwoWayChannel.
	 * 
	 * @param highestTwoWayChannel
	 *            The highestTwoWayChannel to set.
	 */
	public final void setHighestTwoWayChannel(int highestTwoWayChannel) {
		pcSethighestTwoWayChannel(this, highestTwoWayChannel);
	}

	/**
	 * Gets the layer2WindowSize.
	 * 
	 * @return Returns the layer2WindowSize.
	 */
	public final int getLayer2WindowSize() {
		return pcGetlayer2WindowSize(this);
	}

	/**
	 * Sets the layer2WindowSize.
	 * 
	 * @param layer2WindowSize
	 *            The layer2WindowSize to set.
	 */
	public final void setLayer2WindowSize(int layer2WindowSize) {
		pcSetlayer2WindowSize(this, layer2WindowSize);
	}

	/**
	 * Gets the layer3WindowSize.
	 * 
	 * @return Returns the layer3WindowSize.
	 */
	public final int getLayer3WindowSize() {
		return pcGetlayer3WindowSize(this);
	}

	/**
	 * Sets the layer3WindowSize.
	 * 
	 * @param layer3WindowSize
	 *            The layer3WindowSize to set.
	 */
	public final void setLayer3WindowSize(int layer3WindowSize) {
		pcSetlayer3WindowSize(this, layer3WindowSize);
	}

	/**
	 * Gets the layer3PacketSize.
	 * 
	 * @return Returns the layer3PacketSize.
	 */
	public final int getLayer3PacketSize() {
		return pcGetlayer3PacketSize(this);
	}

	/**
	 * Set the layer3PacketSize.
	 * 
	 * @see IsdnIoCommonSettings#SUPPORTED_LAYER3_PACKET_SIZES
	 * @param layer3PacketSize
	 *            the layer3PacketSize to set
	 */
	public final void setLayer3PacketSize(int layer3PacketSize) {
		// Any int is stored; isComplete later rejects a size missing from
		// SUPPORTED_LAYER3_PACKET_SIZES.
		pcSetlayer3PacketSize(this, layer3PacketSize);
	}

	/**
	 * @see NetworkSettings#isComplete()
	 */
	public boolean isComplete() {
		// An empty controller list makes the settings incomplete even if every number is valid.
		if (pcGetcontrollers(this).size() == 0) {
			return false;
		}

		// One incomplete controller fails the whole check, and the loop stops at the first one.
		for (BrickController bc : (List<BrickController>) pcGetcontrollers(this)) {
			if (!bc.isComplete()) {
				return false;
			}
		}

		// Each direction's bounds are checked as a pair, so a valid low with an invalid high still
		// fails.
		if (!validateChannels(pcGetlowestIncomingChannel(this), pcGethighestIncomingChannel(this))) {
			return false;
		}
		if (!validateChannels(pcGetlowestOutgoingChannel(this), pcGethighestOutgoingChannel(this))) {
			return false;
		}
		if (!validateChannels(pcGetlowestTwoWayChannel(this), pcGethighestTwoWayChannel(this))) {
			return false;
		}
		// The window sizes must fall within the shared ranges; a fresh instance holds 0 here, and
		// whether 0 passes depends on those ranges.
		if (!IsdnIoCommonSettings.LAYER2_WINDOW_SIZE_RANGE
				.isInRange(pcGetlayer2WindowSize(this))) {
			return false;
		}
		if (!IsdnIoCommonSettings.LAYER3_WINDOW_SIZE_RANGE
				.isInRange(pcGetlayer3WindowSize(this))) {
			return false;
		}
		// binarySearch returns a negative insertion point when the size is absent; with a sorted
		// array such as {64, 128} and a size of 100 it returns -2, so the settings are incomplete.
		// This only holds if the constant array is sorted ascending.
		if (Arrays.binarySearch(
				IsdnIoCommonSettings.SUPPORTED_LAYER3_PACKET_SIZES,
				pcGetlayer3PacketSize(this)) < 0) {
			return false;
		}
		// Reached only after every check passes, in the order controllers, channels, layer 2, then
		// layer 3.
		return true;
	}

	/**
	 * Returns true only when both bounds are set or both are -1 (unset), both lie in
	 * CHANNEL_RANGE, and lowest does not exceed highest.
	 */
	private boolean validateChannels(int lowest, int highest) {
		// A half-set pair fails at once, for example -1 and 5 or -1 and 0; -1 and -1 pass this
		// step, leaving the range checks to decide.
		if ((lowest < 0) != (highest < 0)) {
			// With lowest 3 and highest -1 the signs differ, so false is returned without
			// consulting CHANNEL_RANGE.
			return false;
		}
		if (!IsdnIoCommonSettings.CHANNEL_RANGE.isInRange(lowest)) {
			return false;
		}
		if (!IsdnIoCommonSettings.CHANNEL_RANGE.isInRange(highest)) {
			return false;
		}
		// Both bounds are in range here, so 5 and 5 pass while 7 and 5 fail.
		return (lowest <= highest);
	}

	/**
	 * Copies copies of the controllers and all channel and layer settings into
	 * the destination.
	 * 
	 * @param destination
	 * 
	 */
	protected void copyInto(IsdnNetworkSettings destination) {
		// A null destination throws IllegalArgumentException before any field is touched.
		if (destination == null) {
			throw new IllegalArgumentException(
					"Cannot copy into null destination");
		}
		// Controllers already in the destination are not cleared; only those sharing a copied
		// controller's brick and index are displaced.
		IsdnNetworkSettings that = destination;
		// Copies of each controller are added through addController, so the destination owns
		// separate objects and its duplicate rules apply.
		for (BrickController bc : (List<BrickController>) pcGetcontrollers(this)) {
			that.addController(bc.copy());
		}
		// Writes use the destination's pcSet helpers so a state manager attached to the
		// destination tracks each change.
		pcSetbandwidthLimitedTo56k(that, pcGetbandwidthLimitedTo56k(this));
		pcSetlowestIncomingChannel(that, pcGetlowestIncomingChannel(this));
		pcSetlowestOutgoingChannel(that, pcGetlowestOutgoingChannel(this));
		pcSetlowestTwoWayChannel(that, pcGetlowestTwoWayChannel(this));
		pcSethighestIncomingChannel(that, pcGethighestIncomingChannel(this));
		pcSethighestOutgoingChannel(that, pcGethighestOutgoingChannel(this));
		pcSethighestTwoWayChannel(that, pcGethighestTwoWayChannel(this));
		pcSetlayer2WindowSize(that, pcGetlayer2WindowSize(this));
		pcSetlayer3WindowSize(that, pcGetlayer3WindowSize(this));
		pcSetlayer3PacketSize(that, pcGetlayer3PacketSize(this));
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Identity is checked first as a shortcut before the field comparison.
		if (this == obj) {
			return true;
		}
		// Any IsdnNetworkSettings subclass can compare equal; superclass fields, including the id,
		// take no part.
		if (!(obj instanceof IsdnNetworkSettings)) {
			return false;
		}
		IsdnNetworkSettings that = (IsdnNetworkSettings) obj;
		// The controller lists are compared with List.equals, so the same controllers in a
		// different order are unequal.
		return new EqualsBuilder().append(pcGetcontrollers(this), pcGetcontrollers(that))
				.append(pcGetbandwidthLimitedTo56k(this), pcGetbandwidthLimitedTo56k(that))
				.append(pcGetlowestIncomingChannel(this), pcGetlowestIncomingChannel(that))
				.append(pcGetlowestOutgoingChannel(this), pcGetlowestOutgoingChannel(that))
				.append(pcGetlowestTwoWayChannel(this), pcGetlowestTwoWayChannel(that))
				.append(pcGethighestIncomingChannel(this),
						pcGethighestIncomingChannel(that)).append(
						pcGethighestOutgoingChannel(this),
						pcGethighestOutgoingChannel(that)).append(
						pcGethighestTwoWayChannel(this), pcGethighestTwoWayChannel(that))
				.append(pcGetlayer2WindowSize(this), pcGetlayer2WindowSize(that)).append(
						pcGetlayer3WindowSize(this), pcGetlayer3WindowSize(that)).append(
						pcGetlayer3PacketSize(this), pcGetlayer3PacketSize(that))
				.isEquals();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Uses the same eleven values as equals so equal objects hash alike; a change to the
		// controller list changes the hash, so instances should not be changed while in hash-based
		// collections.
		return new HashCodeBuilder().append(pcGetcontrollers(this))
				.append(pcGetbandwidthLimitedTo56k(this)).append(pcGetlowestIncomingChannel(this))
				.append(pcGetlowestOutgoingChannel(this)).append(pcGetlowestTwoWayChannel(this))
				.append(pcGethighestIncomingChannel(this)).append(pcGethighestOutgoingChannel(this))
				.append(pcGethighestTwoWayChannel(this)).append(pcGetlayer2WindowSize(this)).append(
						pcGetlayer3WindowSize(this)).append(pcGetlayer3PacketSize(this)).toHashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Short labels such as lic and hoc stand for the lowest and highest incoming, outgoing and
		// two-way channels.
		return new ToStringBuilder(this).append("controllers", pcGetcontrollers(this))
				.append("56kLimit", pcGetbandwidthLimitedTo56k(this)).append("lic",
						pcGetlowestIncomingChannel(this)).append("loc",
						pcGetlowestOutgoingChannel(this))
				.append("ltc", pcGetlowestTwoWayChannel(this))
				.append("hic", pcGethighestIncomingChannel(this))
				.append("hoc", pcGethighestOutgoingChannel(this)).append("htc",
						pcGethighestTwoWayChannel(this)).append("l2ws", pcGetlayer2WindowSize(this))
				.append("l3ws", pcGetlayer3WindowSize(this)).append("l3ps",
						pcGetlayer3PacketSize(this)).toString();
	}

	/**
	 * Cached Class objects filled on first use in the static initializer so each classForName
	 * lookup runs once.
	 */
	static Class	 networkSettingsClass;
	static Class	 listClass;
	static Class	 isdnNetworkSettingsClass;

	/**
	 * Reports which PersistenceCapable contract version the pc methods follow to OpenJPA.
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Field metadata filled in the static initializer and handed to PCRegistry; entries are in the
	 * alphabetical order used by the switch indexes.
	 */
	private static String[] pcFieldNames = null;
	private static Class[]  pcFieldTypes = null;
	private static byte[]   pcFieldFlags = null;
	/**
	 * pcInheritedFieldCount is the superclass's managed field count, so local field i has absolute
	 * index pcInheritedFieldCount + i.
	 */
	private static Class    pcPCSuperclass;
	private static int      pcInheritedFieldCount;

	/**
	 * A missing class is turned into NoClassDefFoundError, so a failure during static
	 * initialization stops the class from loading.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Clears the superclass fields first, then resets every local field to its Java default;
	 * channels become 0 rather than -1 and controllers becomes null.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		bandwidthLimitedTo56k = false;
		controllers = null;
		highestIncomingChannel = 0;
		highestOutgoingChannel = 0;
		highestTwoWayChannel = 0;
		layer2WindowSize = 0;
		layer3PacketSize = 0;
		layer3WindowSize = 0;
		lowestIncomingChannel = 0;
		lowestOutgoingChannel = 0;
		lowestTwoWayChannel = 0;
	}

	/**
	 * This class is abstract, so no instance can be made here and both pcNewInstance overloads
	 * throw UserException.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	/**
	 * 11 is the local field count; it must match pcFieldNames and the switch cases below, which
	 * end at index 10.
	 */
	protected static int pcGetManagedFieldCount() {
		return 11 + NetworkSettings.pcGetManagedFieldCount();
	}

	/**
	 * An index below the inherited count goes to the superclass. With 4 inherited fields, index 6
	 * gives i = 2 and replaces highestIncomingChannel from the state manager.
	 */
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			bandwidthLimitedTo56k = pcStateManager.replaceBooleanField(this, index);
			break;
		case 1:
			controllers = (List) pcStateManager.replaceObjectField(this, index);
			break;
		case 2:
			highestIncomingChannel = pcStateManager.replaceIntField(this, index);
			break;
		case 3:
			highestOutgoingChannel = pcStateManager.replaceIntField(this, index);
			break;
		case 4:
			highestTwoWayChannel = pcStateManager.replaceIntField(this, index);
			break;
		case 5:
			layer2WindowSize = pcStateManager.replaceIntField(this, index);
			break;
		case 6:
			layer3PacketSize = pcStateManager.replaceIntField(this, index);
			break;
		case 7:
			layer3WindowSize = pcStateManager.replaceIntField(this, index);
			break;
		case 8:
			lowestIncomingChannel = pcStateManager.replaceIntField(this, index);
			break;
		case 9:
			lowestOutgoingChannel = pcStateManager.replaceIntField(this, index);
			break;
		case 10:
			lowestTwoWayChannel = pcStateManager.replaceIntField(this, index);
			break;
		default:
			// An index past the local fields, for example i = 11, is rejected instead of ignored.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Each index is applied in array order through pcReplaceField, so a bad index throws after
	 * earlier fields are already replaced.
	 */
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	/**
	 * Mirrors pcReplaceField with the same index mapping but pushes the current field value to the
	 * state manager.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			pcStateManager.providedBooleanField(this, index, bandwidthLimitedTo56k);
			break;
		case 1:
			pcStateManager.providedObjectField(this, index, controllers);
			break;
		case 2:
			pcStateManager.providedIntField(this, index, highestIncomingChannel);
			break;
		case 3:
			pcStateManager.providedIntField(this, index, highestOutgoingChannel);
			break;
		case 4:
			pcStateManager.providedIntField(this, index, highestTwoWayChannel);
			break;
		case 5:
			pcStateManager.providedIntField(this, index, layer2WindowSize);
			break;
		case 6:
			pcStateManager.providedIntField(this, index, layer3PacketSize);
			break;
		case 7:
			pcStateManager.providedIntField(this, index, layer3WindowSize);
			break;
		case 8:
			pcStateManager.providedIntField(this, index, lowestIncomingChannel);
			break;
		case 9:
			pcStateManager.providedIntField(this, index, lowestOutgoingChannel);
			break;
		case 10:
			pcStateManager.providedIntField(this, index, lowestTwoWayChannel);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	/**
	 * Copies one raw field from another instance without going through the state manager;
	 * controllers shares the list reference rather than copying it.
	 */
	protected void pcCopyField(IsdnNetworkSettings from, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(from, index);
			return;
		}
		switch (i) {
		case 0:
			bandwidthLimitedTo56k = from.bandwidthLimitedTo56k;
			break;
		case 1:
			controllers = from.controllers;
			break;
		case 2:
			highestIncomingChannel = from.highestIncomingChannel;
			break;
		case 3:
			highestOutgoingChannel = from.highestOutgoingChannel;
			break;
		case 4:
			highestTwoWayChannel = from.highestTwoWayChannel;
			break;
		case 5:
			layer2WindowSize = from.layer2WindowSize;
			break;
		case 6:
			layer3PacketSize = from.layer3PacketSize;
			break;
		case 7:
			layer3WindowSize = from.layer3WindowSize;
			break;
		case 8:
			lowestIncomingChannel = from.lowestIncomingChannel;
			break;
		case 9:
			lowestOutgoingChannel = from.lowestOutgoingChannel;
			break;
		case 10:
			lowestTwoWayChannel = from.lowestTwoWayChannel;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Both instances must share the same state manager, otherwise IllegalArgumentException. When
	 * both have none, the first check passes and IllegalStateException follows.
	 */
	public void pcCopyFields(Object obj, int[] fields) {
		IsdnNetworkSettings o = (IsdnNetworkSettings) obj;
		if (o.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(o, fields[i]);
		}
	}

	// -- JPA Persistable attribute get/set methods --
	private static final boolean pcGetbandwidthLimitedTo56k(
			IsdnNetworkSettings instance) {
		// Without a state manager the instance is new or detached, so the field is read directly.
		// Otherwise accessingField lets the manager load the field, needed for the lazy
		// controllers list, before the read.
		if (instance.pcStateManager == null) {
			return instance.bandwidthLimitedTo56k;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.bandwidthLimitedTo56k;
	}

	private static final void pcSetbandwidthLimitedTo56k(
			IsdnNetworkSettings instance, boolean val) {
		// Without a state manager the value is stored directly. Otherwise the old and new values
		// go to the manager, which records the change and stores the new value.
		if (instance.pcStateManager == null) {
			instance.bandwidthLimitedTo56k = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance,
				pcInheritedFieldCount + 0, instance.bandwidthLimitedTo56k, val,
				0);
	}

	/**
	 * Used by every controller method, so any list access first lets an attached manager load the
	 * lazy collection.
	 */
	private static final List pcGetcontrollers(IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.controllers;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return instance.controllers;
	}

	/**
	 * This setter takes the whole list, while the public methods change the existing list in
	 * place.
	 */
	private static final void pcSetcontrollers(IsdnNetworkSettings instance,
			List val) {
		if (instance.pcStateManager == null) {
			instance.controllers = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance,
				pcInheritedFieldCount + 1, instance.controllers, val, 0);
	}

	private static final int pcGethighestIncomingChannel(
			IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.highestIncomingChannel;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return instance.highestIncomingChannel;
	}

	private static final void pcSethighestIncomingChannel(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.highestIncomingChannel = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 2, instance.highestIncomingChannel,
				val, 0);
	}

	private static final int pcGethighestOutgoingChannel(
			IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.highestOutgoingChannel;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return instance.highestOutgoingChannel;
	}

	private static final void pcSethighestOutgoingChannel(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.highestOutgoingChannel = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 3, instance.highestOutgoingChannel,
				val, 0);
	}

	private static final int pcGethighestTwoWayChannel(
			IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.highestTwoWayChannel;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return instance.highestTwoWayChannel;
	}

	private static final void pcSethighestTwoWayChannel(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.highestTwoWayChannel = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 4, instance.highestTwoWayChannel, val,
				0);
	}

	private static final int pcGetlayer2WindowSize(IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.layer2WindowSize;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return instance.layer2WindowSize;
	}

	private static final void pcSetlayer2WindowSize(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.layer2WindowSize = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 5, instance.layer2WindowSize, val, 0);
	}

	private static final int pcGetlayer3PacketSize(IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.layer3PacketSize;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
		return instance.layer3PacketSize;
	}

	private static final void pcSetlayer3PacketSize(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.layer3PacketSize = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 6, instance.layer3PacketSize, val, 0);
	}

	private static final int pcGetlayer3WindowSize(IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.layer3WindowSize;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
		return instance.layer3WindowSize;
	}

	private static final void pcSetlayer3WindowSize(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.layer3WindowSize = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 7, instance.layer3WindowSize, val, 0);
	}

	private static final int pcGetlowestIncomingChannel(
			IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.lowestIncomingChannel;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
		return instance.lowestIncomingChannel;
	}

	private static final void pcSetlowestIncomingChannel(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.lowestIncomingChannel = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 8, instance.lowestIncomingChannel, val,
				0);
	}

	private static final int pcGetlowestOutgoingChannel(
			IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.lowestOutgoingChannel;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
		return instance.lowestOutgoingChannel;
	}

	private static final void pcSetlowestOutgoingChannel(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.lowestOutgoingChannel = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 9, instance.lowestOutgoingChannel, val,
				0);
	}

	private static final int pcGetlowestTwoWayChannel(
			IsdnNetworkSettings instance) {
		if (instance.pcStateManager == null) {
			return instance.lowestTwoWayChannel;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
		return instance.lowestTwoWayChannel;
	}

	private static final void pcSetlowestTwoWayChannel(
			IsdnNetworkSettings instance, int val) {
		if (instance.pcStateManager == null) {
			instance.lowestTwoWayChannel = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance,
				pcInheritedFieldCount + 10, instance.lowestTwoWayChannel, val,
				0);
	}

	static {
		// Runs when the class is initialized; the parent's count must be final by then, because
		// every local field index is offset by it.
		IsdnNetworkSettings.pcInheritedFieldCount = NetworkSettings
				.pcGetManagedFieldCount();
		IsdnNetworkSettings.pcPCSuperclass = (IsdnNetworkSettings.networkSettingsClass != null) ? IsdnNetworkSettings.networkSettingsClass
				: (IsdnNetworkSettings.networkSettingsClass = IsdnNetworkSettings
						.classForName("com.elronor.collaboration.transport.NetworkSettings"));
		// Names, types and per-field flags share positions with the switch cases: position 1 is
		// controllers, typed as List, and the rest are the boolean and int fields.
		IsdnNetworkSettings.pcFieldNames = new String[] { "bandwidthLimitedTo56k", //$NON-NLS-1$
				"controllers", //$NON-NLS-1$
				"highestIncomingChannel", //$NON-NLS-1$
				"highestOutgoingChannel", //$NON-NLS-1$
				"highestTwoWayChannel", //$NON-NLS-1$
				"layer2WindowSize", //$NON-NLS-1$
				"layer3PacketSize", //$NON-NLS-1$
				"layer3WindowSize", //$NON-NLS-1$
				"lowestIncomingChannel", //$NON-NLS-1$
				"lowestOutgoingChannel", //$NON-NLS-1$
				"lowestTwoWayChannel" //$NON-NLS-1$
		};
		IsdnNetworkSettings.pcFieldTypes = new Class[] { Boolean.TYPE,
				(IsdnNetworkSettings.listClass != null) ? IsdnNetworkSettings.listClass
						: (IsdnNetworkSettings.listClass = IsdnNetworkSettings
								.classForName("java.util.List")), Integer.TYPE, //$NON-NLS-1$
				Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE,
				Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
		};
		IsdnNetworkSettings.pcFieldFlags = new byte[] { 26, 5, 26, 26, 26, 26,
				26, 26, 26, 26, 26
		};
		// Registers this class's field metadata and superclass with OpenJPA under the entity name
		// IsdnNetworkSettings; the null instance means no template object is registered for this
		// abstract class.
		PCRegistry
				.register(
						(IsdnNetworkSettings.isdnNetworkSettingsClass != null) ? IsdnNetworkSettings.isdnNetworkSettingsClass
								: (IsdnNetworkSettings.isdnNetworkSettingsClass = IsdnNetworkSettings
										.classForName("com.elronor.collaboration.transport.IsdnNetworkSettings")), //$NON-NLS-1$
						IsdnNetworkSettings.pcFieldNames,
						IsdnNetworkSettings.pcFieldTypes,
						IsdnNetworkSettings.pcFieldFlags,
						IsdnNetworkSettings.pcPCSuperclass,
						"IsdnNetworkSettings", //$NON-NLS-1$
						(PersistenceCapable) null);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		// Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
		// manager, id, the flag, the list, then the nine ints in alphabetical field order.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		this.jpaId = in.readLong();
		bandwidthLimitedTo56k = in.readBoolean();
		controllers = (List) in.readObject();
		// Only when a state manager came back with the stream is it asked to re-proxy the detached
		// list.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(2);
		}
		// Fields are assigned directly, bypassing the pcSet helpers, since the stream supplies the
		// stored values.
		highestIncomingChannel = in.readInt();
		highestOutgoingChannel = in.readInt();
		highestTwoWayChannel = in.readInt();
		layer2WindowSize = in.readInt();
		layer3PacketSize = in.readInt();
		layer3WindowSize = in.readInt();
		lowestIncomingChannel = in.readInt();
		lowestOutgoingChannel = in.readInt();
		lowestTwoWayChannel = in.readInt();
	}

	/**
	 * Adds no unmanaged state of its own and only delegates, so the superclass decides what
	 * precedes the managed fields.
	 */
	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// With an attached state manager, writeDetached returning true means the manager has
		// written the object and nothing more is written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// With no state manager, the detached state and a null placeholder line up with the
			// two readObject calls at the start of readExternal.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// The raw fields are written directly without triggering lazy loads, so a list never
		// loaded is written as it stands.
		out.writeLong(this.jpaId);
		out.writeBoolean(bandwidthLimitedTo56k);
		out.writeObject(controllers);
		out.writeInt(highestIncomingChannel);
		out.writeInt(highestOutgoingChannel);
		out.writeInt(highestTwoWayChannel);
		out.writeInt(layer2WindowSize);
		out.writeInt(layer3PacketSize);
		out.writeInt(layer3WindowSize);
		out.writeInt(lowestIncomingChannel);
		out.writeInt(lowestOutgoingChannel);
		out.writeInt(lowestTwoWayChannel);
	}

	/**
	 * Only delegates to the superclass, keeping the write side symmetric with pcReadUnmanaged.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
