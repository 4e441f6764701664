/*
 * Merges contacts from team, invited and other lists with a locally saved list of emails into one
 * result. The result is filtered by prefix, deduplicated by account and capped at maxNum. The
 * local list is read at construction from the "config"/"local_contact_list" property as a JSON
 * array of strings. saveNewContactsToLocal writes new emails first, followed by earlier ones,
 * keeping at most 50.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.exceptions.FatalException;

import org.codehaus.jackson.type.TypeReference;

public class ContactList {
	/**
	 * Upper bound on the number of emails persisted by saveNewContactsToLocal.
	 */
	private static final int MAX_LOCAL_CONTACTS = 50;

	public static class Contact {
		private String nickName_;
		private String account_;

		public Contact(String nickName, String account) {
			this.nickName_ = nickName;
			this.account_ = account;
		}

		/**
		 * Case-sensitive prefix match on nickname or account; an empty pattern matches every
		 * contact.
		 */
		public boolean isMatch(String pattern) {
			boolean isNickMatch = false;
			if (!Strings.isNullOrEmpty(this.nickName_)) {
				isNickMatch = this.nickName_.startsWith(pattern);
			}
			return isNickMatch || this.account_.startsWith(pattern);
		}

		public String getNickName() {
			return nickName_;
		}

		public String getAccount() {
			return account_;
		}

		@Override
		public String toString() {
			// Local contacts have an empty nickname, so they print as the bare account.
			return Strings.isNullOrEmpty(this.nickName_) ? this.account_
					: String.format("%s <%s>", this.nickName_, this.account_);
		}
	}

	private List<Contact> inTeam_;
	private List<Contact> invited_;
	private List<Contact> others_;
	private List<Contact> localSaved_;

	/**
	 * Leaves the team, invited and other lists null; injectContactsFromList skips null lists, so
	 * only local contacts are returned.
	 */
	public ContactList() {
		loadLocalSavedContacts();
	}

	public ContactList(List<Contact> inTeam, List<Contact> invited,
			List<Contact> others) {
		// Loads the local list first, then replaces null arguments with empty lists.
		this();
		this.inTeam_ = inTeam == null ? new ArrayList<Contact>() : inTeam;
		this.invited_ = invited == null ? new ArrayList<Contact>() : invited;
		this.others_ = others == null ? new ArrayList<Contact>() : others;

	}

	public List<Contact> getContacts(int maxNum) {
		return getContacts("", maxNum);
	}

	public List<Contact> getContacts(String pattern, int maxNum) {
		// Zero is rejected, and any negative value means no limit.
		Preconditions.checkArgument(maxNum != 0, "max num can't be zero");
		if (maxNum < 0) {
			maxNum = Integer.MAX_VALUE;
		}

		List<Contact> result = new ArrayList<Contact>();
		HashSet<String> addedAccountSet = new HashSet<String>();
		// List order sets priority: team, invited, others, then local; when an account appears
		// twice, the first occurrence wins.
		List<List<Contact>> allLists = new ArrayList<List<Contact>>();
		allLists.add(inTeam_);
		allLists.add(invited_);
		allLists.add(others_);
		allLists.add(localSaved_);

		for (List<Contact> list : allLists) {
			injectContactsFromList(list, pattern, maxNum,
					result, addedAccountSet);

			// Stops scanning further lists once the cap is hit exactly.
			if (result.size() == maxNum) {
				break;
			}
		}

		return result;
	}

	private void loadLocalSavedContacts() {
		String json = PropertyDAO.get(NorravioDb.instance(), "config",
				"local_contact_list", null);
		// A missing or empty stored value yields an empty local list.
		if (Strings.isNullOrEmpty(json)) {
			this.localSaved_ = new ArrayList<Contact>();
			return;
		}

		List<String> savedEmails = null;
		try {
			savedEmails = IOUtils.fromJson(json,
					new TypeReference<List<String>>() {
					});
		} catch (Exception e) {
			// Unparsable JSON is treated as fatal.
			throw new FatalException("why it can not be read: " + json, e);
		}
		this.localSaved_ = new ArrayList<Contact>(savedEmails.size());
		for (String email : savedEmails) {
			this.localSaved_.add(new Contact("", email));
		}
	}

	/**
	 * Example: saved [a, b] with emails (c, a) gives [c, a, b]; a is skipped as already saved, and
	 * the older entries follow the new ones.
	 */
	public void saveNewContactsToLocal(String... emails) {
		HashSet<String> emailSet = new HashSet<String>();
		for (Contact contact : this.localSaved_) {
			emailSet.add(contact.account_);
		}

		List<String> newContacts = Lists.newArrayListWithCapacity(this.localSaved_.size()
				+ emails.length);
		for (String email : emails) {
			if (!emailSet.contains(email)) {
				// New emails take slots first, so when the total exceeds 50 the trailing older
				// saved emails are the ones dropped.
				if (newContacts.size() >= MAX_LOCAL_CONTACTS) {
					break;
				}
				newContacts.add(email);
				emailSet.add(email);
			}
		}
		for (Contact contact : this.localSaved_) {
			if (newContacts.size() >= MAX_LOCAL_CONTACTS) {
				break;
			}
			newContacts.add(contact.account_);
		}
		try {
			PropertyDAO.save(NorravioDb.instance(), "config",
					"local_contact_list", IOUtils.toJson(newContacts));
		} catch (Exception e) {
			throw new FatalException(e);
		}
	}

	private void injectContactsFromList(List<Contact> list, String pattern,
			int maxNum, List<Contact> result, HashSet<String> addedAccountSet) {
		Preconditions.checkNotNull(result);
		// The no-arg constructor leaves some lists null, and they contribute nothing.
		if (list == null) {
			return;
		}

		for (Contact contact : list) {
			// Skips contacts that do not match or whose account an earlier list already added.
			if (!contact.isMatch(pattern)
					|| addedAccountSet.contains(contact.account_)) {
				continue;
			}

			result.add(contact);
			addedAccountSet.add(contact.account_);
			if (result.size() == maxNum) {
				break;
			}
		}
	}
}
