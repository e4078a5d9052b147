/*
 * Keeps the app's settings, flags and cached profile fields in one private SharedPreferences file,
 * with one fixed string key per value. Each value has a getter that returns the stored entry, or a
 * default chosen for that key when the key is unset. Each value also has a setter that writes
 * through edit() and apply(), so the next read sees the new value at once while the disk write
 * finishes later. Most setters throw on a null argument; the setters for testing URL, user id,
 * token and dictionary version pass null through, which removes the key. The properties at the end
 * only delegate to these pairs.
 */
package com.evvara.terramedicum.Utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Context.getSharedPreferences returns the same object for the same file name within a process, so
 * separate instances of this class built from different Contexts read and write the same values.
 */
class SharedPrefs(context: Context) {
    /**
     * Public, so callers can also read or write keys here directly; such access skips the
     * defaults, trimming and null checks that the accessors below apply.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("com.evvara.terramedicum.prefs", Context.MODE_PRIVATE)


    /**
     * An unset key reads as 0. The Int? return type never carries null here, because getInt always
     * yields a primitive value.
     */
    fun getEnableSwitchServer(): Int? {
        return this.prefs.getInt("enable_switch_server", 0)
    }

    /**
     * value!! is evaluated after edit() but before apply(), so a null argument throws
     * NullPointerException and nothing is stored.
     */
    fun setEnableSwitchServer(value: Int?) {
        this.prefs.edit().putInt("enable_switch_server", value!!).apply()
    }

    /**
     * An unset key returns the fixed default address given here.
     */
    fun getTestingUrl(): String? {
        return this.prefs.getString("testing_url", "https://www.testing-host.example")
    }

    /**
     * No null check: passing null to putString removes the key, after which getTestingUrl returns
     * its default again.
     */
    fun setTestingUrl(value: String?) {
        this.prefs.edit().putString("testing_url", value).apply()
    }

    /**
     * An unset key reads as "0", so a stored "0" and a missing id look the same to callers.
     */
    fun getUserId(): String? {
        return this.prefs.getString("userId", "0")
    }

    /**
     * setUserId(null) removes the key, and the next getUserId returns "0".
     */
    fun setUserId(value: String?) {
        this.prefs.edit().putString("userId", value).apply()
    }

    /**
     * Same convention as the user id: an unset key reads as "0".
     */
    fun getToken(): String? {
        return this.prefs.getString("token", "0")
    }

    /**
     * Null clears the stored token rather than throwing.
     */
    fun setToken(value: String?) {
        this.prefs.edit().putString("token", value).apply()
    }

    /**
     * Unset reads as "0", the same value a caller gets before any version has been saved.
     */
    fun getDictionaryVersion(): String? {
        return this.prefs.getString("dictionary_version", "0")
    }

    /**
     * Null removes the key, so the version falls back to "0".
     */
    fun setDictionaryVersion(value: String?) {
        this.prefs.edit().putString("dictionary_version", value).apply()
    }

    /**
     * Unset reads as true. This flag and the hint, disclaimer and tooltip flags below default to
     * true, while the dr_lex, specialities, anonymity, registration, verification and level flags
     * default to false; changing a default changes what is read on every install where the flag
     * was never written.
     */
    fun getTermsConditions(): Boolean? {
        return this.prefs.getBoolean("terms_conditions", true)
    }

    /**
     * Like every setter that uses value!!, a null argument throws and leaves the stored flag
     * unchanged.
     */
    fun setTermsConditions(value: Boolean?) {
        this.prefs.edit().putBoolean("terms_conditions", value!!).apply()
    }

    /**
     * The key "benchmark_full_info" does not match the method name; changing the key string would
     * make values already stored unreachable, and reads would fall back to true.
     */
    fun getHideBenchmarkFullInfo(): Boolean? {
        return this.prefs.getBoolean("benchmark_full_info", true)
    }

    fun setHideBenchmarkFullInfo(value: Boolean?) {
        this.prefs.edit().putBoolean("benchmark_full_info", value!!).apply()
    }

    fun getShowMyQuizzesHint(): Boolean? {
        return this.prefs.getBoolean("show_my_quizzes_hint", true)
    }

    fun setShowMyQuizzesHint(value: Boolean?) {
        this.prefs.edit().putBoolean("show_my_quizzes_hint", value!!).apply()
    }

    fun getCaseAddConditions(): Boolean? {
        return this.prefs.getBoolean("case_add_conditions", true)
    }

    fun setCaseAddConditions(value: Boolean?) {
        this.prefs.edit().putBoolean("case_add_conditions", value!!).apply()
    }

    /**
     * Unlike the disclaimer flags further down, this key reads as false when unset.
     */
    fun getDrLexDisclaimerDismissed(): Boolean? {
        return this.prefs.getBoolean("dr_lex_disclaimer_dismissed", false)
    }

    fun setDrLexDisclaimerDismissed(value: Boolean?) {
        this.prefs.edit().putBoolean("dr_lex_disclaimer_dismissed", value!!).apply()
    }

    fun getDrLexFirstQuizDescription(): Boolean? {
        return this.prefs.getBoolean("dr_lex_first_quiz_description", false)
    }

    fun setDrLexFirstQuizDescription(value: Boolean?) {
        this.prefs.edit().putBoolean("dr_lex_first_quiz_description", value!!).apply()
    }

    fun getSpecialitiesOpen(): Boolean? {
        return this.prefs.getBoolean("specialities_open", false)
    }

    fun setSpecialitiesOpen(value: Boolean?) {
        this.prefs.edit().putBoolean("specialities_open", value!!).apply()
    }
    /**
     * The four disclaimer flags from here to getYourCasesDisclaimer each read as true when unset
     * and use separate keys, so writing one leaves the others unchanged.
     */
    fun getFindingsDisclaimer(): Boolean? {
        return this.prefs.getBoolean("findings_disclaimer", true)
    }

    fun setFindingsDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("findings_disclaimer", value!!).apply()
    }
    fun getDiscoverDisclaimer(): Boolean? {
        return this.prefs.getBoolean("discover_disclaimer", true)
    }

    fun setDiscoverDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("discover_disclaimer", value!!).apply()
    }
    fun getYourOpinionsDisclaimer(): Boolean? {
        return this.prefs.getBoolean("your_opinions_disclaimer", true)
    }

    fun setYourOpinionsDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("your_opinions_disclaimer", value!!).apply()
    }
    fun getYourCasesDisclaimer(): Boolean? {
        return this.prefs.getBoolean("your_cases_disclaimer", true)
    }

    fun setYourCasesDisclaimer(value: Boolean?) {
        this.prefs.edit().putBoolean("your_cases_disclaimer", value!!).apply()
    }

    /**
     * Unset reads as the literal "All Specialties", so a caller comparing against that text gets
     * the same result whether it was stored or never set.
     */
    fun getCurrentQuizSpecialization(): String? {
        return this.prefs.getString("current_quiz_specialization", "All Specialties")
    }

    /**
     * Null throws here, so this setter cannot clear the key; only a non-null string, possibly
     * empty, can be stored.
     */
    fun setCurrentQuizSpecialization(value: String?) {
        this.prefs.edit().putString("current_quiz_specialization", value!!).apply()
    }

    /**
     * Unset reads as an empty string.
     */
    fun getCurrentQuiz(): String? {
        return this.prefs.getString("current_quiz","")
    }

    fun setCurrentQuiz(value: String?) {
        this.prefs.edit().putString("current_quiz", value!!).apply()
    }

    /**
     * Unset reads as an empty string; the stored text is exactly what the setter received.
     */
    fun getSelectedLanguages(): String? {
        return prefs.getString("selected_languages","")
    }

    fun setSelectedLanguages(value: String?) {
        this.prefs.edit().putString("selected_languages", value!!).apply()
    }

    fun getShowTooltips(): Boolean? {
        return this.prefs.getBoolean("show_tooltips", true)
    }

    fun setShowTooltips(value: Boolean?) {
        this.prefs.edit().putBoolean("show_tooltips", value!!).apply()
    }


    /**
     * This function and the isAnonymous property below share a name; Kotlin allows that, and the
     * property's renamed JVM getter keeps the two from clashing.
     */
    fun isAnonymous(): Boolean? {
        return this.prefs.getBoolean("is_anonymous", false)
    }

    fun setAnonymous(value: Boolean?) {
        this.prefs.edit().putBoolean("is_anonymous", value!!).apply()
    }

    fun isHideMyProfileFromRecruiters(): Boolean? {
        return this.prefs.getBoolean("is_hide_my_profile_from_recruiters", false)
    }

    fun setHideMyProfileFromRecruiters(value: Boolean?) {
        this.prefs.edit().putBoolean("is_hide_my_profile_from_recruiters", value!!).apply()
    }

    fun getShowAddTermTip(): Boolean? {
        return this.prefs.getBoolean("show_add_term_tip", true)
    }

    fun setShowAddTermTip(value: Boolean?) {
        this.prefs.edit().putBoolean("show_add_term_tip", value!!).apply()
    }

    /**
     * Unset reads as false.
     */
    fun getUserRegistered(): Boolean? {
        return this.prefs.getBoolean("user_registered", false)
    }

    fun setUserRegistered(value: Boolean?) {
        this.prefs.edit().putBoolean("user_registered", value!!).apply()
    }
    fun getProfileFullName(): String? {
        return prefs.getString("profile_full_name", "")
    }

    fun setProfileFullName(value: String?) {
        this.prefs.edit().putString("profile_full_name", value!!).apply()
    }

    /**
     * Unset reads as "0".
     */
    fun getCurrAppVersion(): String? {
        return prefs.getString("curr_app_version", "0")
    }

    fun setCurrAppVersion(value: String?){
        this.prefs.edit().putString("curr_app_version", value!!).apply()
    }

    /**
     * Maps an unset key, a stored "0" and a stored empty string all to "N/A". Examples: stored
     * "12" returns "12"; stored "0" returns "N/A"; with no key the first read gives "" and the
     * result is "N/A".
     */
    fun getProfileRank(): String? {
        val rank = prefs.getString("profile_rank", "")
        // The second read never falls back to its "N/A" default, because this branch runs only
        // when the first read found a stored value other than "" or "0".
        return if (!rank.equals("0") && !rank.equals("")) prefs.getString("profile_rank", "N/A") else "N/A"
    }

    /**
     * Storing "0" is allowed, but getProfileRank reports it as "N/A".
     */
    fun setProfileRank(value: String?) {
        this.prefs.edit().putString("profile_rank", value!!).apply()
    }

    /**
     * Same mapping as getProfileRank: unset, "" and "0" all come back as "N/A", and any other
     * stored text is returned unchanged.
     */
    fun getProfilePercentile(): String? {
        val percentile = prefs.getString("profile_percentile", "")
        return if (!percentile.equals("0") && !percentile.equals("")) prefs.getString("profile_percentile", "N/A") else "N/A"
    }

    fun setProfilePercentile(value: String?) {
        this.prefs.edit().putString("profile_percentile", value!!).apply()
    }

    fun getProfileMail(): String? {
        return prefs.getString("profile_mail", "")
    }

    fun setProfileMail(value: String?) {
        // Trims surrounding whitespace before saving, so "  x  " is stored as "x"; value?.trim()
        // yields null for a null argument and !! then throws, leaving the key untouched.
        this.prefs.edit().putString("profile_mail", value?.trim()!!).apply()
    }
    fun getProfileMainAchievementCode(): String? {
        return prefs.getString("main_achievement_code", "")
    }
    fun setProfileMainAchievementCode(value: String?) {
        // This setter and the profile setters through setProfileKeySpecialties trim before saving;
        // the level description, country, region, city and later string setters store the text as
        // given, spaces included.
        this.prefs.edit().putString("main_achievement_code", value?.trim()!!).apply()
    }

    fun getProfileMainAchievementImgCode(): String? {
        return prefs.getString("main_achievement_img_code", "")
    }
    fun setProfileMainAchievementImgCode(value: String?) {
        this.prefs.edit().putString("main_achievement_img_code", value?.trim()!!).apply()
    }

    fun getProfileAcademicRank(): String? {
        return prefs.getString("academic_rank", "")
    }

    fun setProfileAcademicRank(value: String?) {
        this.prefs.edit().putString("academic_rank", value?.trim()!!).apply()
    }

    fun getProfileAcademicPhone(): String? {
        return prefs.getString("academic_phone", "")
    }

    fun setProfileAcademicPhone(value: String?) {
        this.prefs.edit().putString("academic_phone", value?.trim()!!).apply()
    }

    fun getProfilePreferredContactTime(): String? {
        return prefs.getString("preferred_contact_time", "")
    }

    fun setProfilePreferredContactTime(value: String?) {
        this.prefs.edit().putString("preferred_contact_time", value?.trim()!!).apply()
    }
    fun getProfileAcademicEmail(): String? {
        return prefs.getString("academic_email", "")
    }

    fun setProfileAcademicEmail(value: String?) {
        this.prefs.edit().putString("academic_email", value?.trim()!!).apply()
    }
    fun getProfileOtherInformation(): String? {
        return prefs.getString("other_information", "")
    }

    fun setProfileOtherInformation(value: String?) {
        this.prefs.edit().putString("other_information", value?.trim()!!).apply()
    }

    fun getProfileKeySpecialties(): String? {
        return prefs.getString("key_specialties", "")
    }

    fun setProfileKeySpecialties(value: String?) {
        this.prefs.edit().putString("key_specialties", value?.trim()!!).apply()
    }

    fun getProfileMailVerified(): Boolean?{
        return prefs.getBoolean("profile_mail_verified", false)
    }

    fun setProfileMailVerified(value: Boolean?){
        this.prefs.edit().putBoolean("profile_mail_verified", value!!).apply()
    }

    /**
     * Unset reads as 0.
     */
    fun getUserLevel(): Int? {
        return prefs.getInt("user_level", 0)
    }

    fun setUserLevel(value: Int?) {
        this.prefs.edit().putInt("user_level", value!!).apply()
    }
    /**
     * Two properties at the end, firstLevelComplete and isFirstLevelComplete, both read and write
     * this one key.
     */
    fun isFirstLevelComplete(): Boolean? {
        return prefs.getBoolean("is_first_level_complete", false)
    }

    fun setFirstLevelComplete(value: Boolean?) {
        this.prefs.edit().putBoolean("is_first_level_complete", value!!).apply()
    }

    fun getUserLevelDescription(): String? {
        return prefs.getString("user_level_description", "")
    }

    fun setUserLevelDescription(value: String?) {
        // Null throws; an empty string can be stored and reads back the same as an unset key.
        this.prefs.edit().putString("user_level_description", value!!).apply()
    }

    /**
     * Unset reads as 0; the setter stores any Int, including negatives, without checks.
     */
    fun getBadgeCount(): Int? {
        return prefs.getInt("badge_count", 0)
    }

    fun setBadgeCount(value: Int?) {
        this.prefs.edit().putInt("badge_count", value!!).apply()
    }

    fun getProfileCountry(): String? {
        return prefs.getString("profile_country", "")
    }

    /**
     * Stored as given, without the trimming that the academic and contact setters above apply.
     */
    fun setProfileCountry(value: String?) {
        this.prefs.edit().putString("profile_country", value!!).apply()
    }

    fun getProfileRegion(): String? {
        return prefs.getString("profile_region", "")
    }

    fun setProfileRegion(value: String?) {
        this.prefs.edit().putString("profile_region", value!!).apply()
    }

    fun getProfileCity(): String? {
        return prefs.getString("profile_city", "")
    }

    fun setProfileCity(value: String?) {
        this.prefs.edit().putString("profile_city", value!!).apply()
    }

    fun getProfileZipCode(): String? {
        return prefs.getString("profile_zip_code", "")
    }

    fun setProfileZipCode(value: String?) {
        this.prefs.edit().putString("profile_zip_code", value!!).apply()
    }

    fun getProfileIsUsa(): Boolean?{
        return prefs.getBoolean("profile_is_usa", false)
    }

    fun setProfileIsUsa(value: Boolean?){
        this.prefs.edit().putBoolean("profile_is_usa", value!!).apply()
    }
    fun getProfileUniversityOrMedicalSchool(): String? {
        return prefs.getString("profile_university_or_medical_school", "")
    }

    fun setProfileUniversityOrMedicalSchool(value: String?) {
        this.prefs.edit().putString("profile_university_or_medical_school", value!!).apply()
    }

    /**
     * The key "country_of_university" lacks the "profile_" prefix used by nearby keys; code
     * reading prefs directly must use this exact string.
     */
    fun getProfileCountryOfUnivesity(): String? {
        return prefs.getString("country_of_university", "")
    }

    fun setProfileCountryOfUnivesity(value: String?) {
        this.prefs.edit().putString("country_of_university", value!!).apply()
    }

    fun getProfileSpeciality(): String? {
        return prefs.getString("profile_speciality", "")
    }

    fun setProfileSpeciality(value: String?) {
        this.prefs.edit().putString("profile_speciality", value!!).apply()
    }

    fun getProfileLanguages(): String? {
        // A stored "[]" is returned as "", so an empty list text and an unset key look the same to
        // callers; any other stored text, or "" when unset, is returned as is. The key is read
        // twice, once to compare and once to return.
        return if(prefs.getString("profile_languages", "")=="[]"){"" }else{prefs.getString("profile_languages", "")}
    }

    fun setProfileLanguages(value: String?) {
        // Stores "[]" unchanged; only the getter maps it to "".
        this.prefs.edit().putString("profile_languages", value!!).apply()
    }

    // Property access to the accessor pairs above, as their callers use it.
    var enableSwitchServer: Int?
        @JvmName("enableSwitchServerProperty") get() = getEnableSwitchServer()
        /**
         * Both accessors carry a JVM name because the default names would be getEnableSwitchServer
         * and setEnableSwitchServer, which the functions above already use; the getter and setter
         * can share one name because their parameter lists differ. Every property below follows
         * this pattern.
         */
        @JvmName("enableSwitchServerProperty") set(value) = setEnableSwitchServer(value)

    /**
     * Assigning null clears the key, so the next read returns the default address.
     */
    var testingUrl: String?
        @JvmName("testingUrlProperty") get() = getTestingUrl()
        @JvmName("testingUrlProperty") set(value) = setTestingUrl(value)

    var userId: String?
        @JvmName("userIdProperty") get() = getUserId()
        @JvmName("userIdProperty") set(value) = setUserId(value)

    var token: String?
        @JvmName("tokenProperty") get() = getToken()
        @JvmName("tokenProperty") set(value) = setToken(value)

    var dictionaryVersion: String?
        @JvmName("dictionaryVersionProperty") get() = getDictionaryVersion()
        @JvmName("dictionaryVersionProperty") set(value) = setDictionaryVersion(value)

    var termsConditions: Boolean?
        @JvmName("termsConditionsProperty") get() = getTermsConditions()
        @JvmName("termsConditionsProperty") set(value) = setTermsConditions(value)

    var hideBenchmarkFullInfo: Boolean?
        @JvmName("hideBenchmarkFullInfoProperty") get() = getHideBenchmarkFullInfo()
        @JvmName("hideBenchmarkFullInfoProperty") set(value) = setHideBenchmarkFullInfo(value)

    var showMyQuizzesHint: Boolean?
        @JvmName("showMyQuizzesHintProperty") get() = getShowMyQuizzesHint()
        @JvmName("showMyQuizzesHintProperty") set(value) = setShowMyQuizzesHint(value)

    var caseAddConditions: Boolean?
        @JvmName("caseAddConditionsProperty") get() = getCaseAddConditions()
        @JvmName("caseAddConditionsProperty") set(value) = setCaseAddConditions(value)

    var drLexDisclaimerDismissed: Boolean?
        @JvmName("drLexDisclaimerDismissedProperty") get() = getDrLexDisclaimerDismissed()
        @JvmName("drLexDisclaimerDismissedProperty") set(value) = setDrLexDisclaimerDismissed(value)

    var specialitiesOpen: Boolean?
        @JvmName("specialitiesOpenProperty") get() = getSpecialitiesOpen()
        @JvmName("specialitiesOpenProperty") set(value) = setSpecialitiesOpen(value)

    var findingsDisclaimer: Boolean?
        @JvmName("findingsDisclaimerProperty") get() = getFindingsDisclaimer()
        @JvmName("findingsDisclaimerProperty") set(value) = setFindingsDisclaimer(value)

    var discoverDisclaimer: Boolean?
        @JvmName("discoverDisclaimerProperty") get() = getDiscoverDisclaimer()
        @JvmName("discoverDisclaimerProperty") set(value) = setDiscoverDisclaimer(value)

    var yourCasesDisclaimer: Boolean?
        @JvmName("yourCasesDisclaimerProperty") get() = getYourCasesDisclaimer()
        @JvmName("yourCasesDisclaimerProperty") set(value) = setYourCasesDisclaimer(value)

    var currentQuizSpecialization: String?
        @JvmName("currentQuizSpecializationProperty") get() = getCurrentQuizSpecialization()
        @JvmName("currentQuizSpecializationProperty") set(value) = setCurrentQuizSpecialization(value)

    var currentQuiz: String?
        @JvmName("currentQuizProperty") get() = getCurrentQuiz()
        @JvmName("currentQuizProperty") set(value) = setCurrentQuiz(value)

    var selectedLanguages: String?
        @JvmName("selectedLanguagesProperty") get() = getSelectedLanguages()
        @JvmName("selectedLanguagesProperty") set(value) = setSelectedLanguages(value)

    var showTooltips: Boolean?
        @JvmName("showTooltipsProperty") get() = getShowTooltips()
        @JvmName("showTooltipsProperty") set(value) = setShowTooltips(value)

    /**
     * Without the renamed getter, a property named isAnonymous would compile to a JVM getter
     * isAnonymous(), the same signature as the function above.
     */
    var isAnonymous: Boolean?
        @JvmName("isAnonymousProperty") get() = isAnonymous()
        @JvmName("isAnonymousProperty") set(value) = setAnonymous(value)

    var isHideMyProfileFromRecruiters: Boolean?
        @JvmName("isHideMyProfileFromRecruitersProperty") get() = isHideMyProfileFromRecruiters()
        @JvmName("isHideMyProfileFromRecruitersProperty") set(value) = setHideMyProfileFromRecruiters(value)

    var showAddTermTip: Boolean?
        @JvmName("showAddTermTipProperty") get() = getShowAddTermTip()
        @JvmName("showAddTermTipProperty") set(value) = setShowAddTermTip(value)

    var userRegistered: Boolean?
        @JvmName("userRegisteredProperty") get() = getUserRegistered()
        @JvmName("userRegisteredProperty") set(value) = setUserRegistered(value)

    var profileFullName: String?
        @JvmName("profileFullNameProperty") get() = getProfileFullName()
        @JvmName("profileFullNameProperty") set(value) = setProfileFullName(value)

    var currAppVersion: String?
        @JvmName("currAppVersionProperty") get() = getCurrAppVersion()
        @JvmName("currAppVersionProperty") set(value) = setCurrAppVersion(value)

    /**
     * The getter maps "0" and "" to "N/A", so reading the value and writing it back stores the
     * text "N/A" in place of "0"; later reads still return "N/A".
     */
    var profileRank: String?
        @JvmName("profileRankProperty") get() = getProfileRank()
        @JvmName("profileRankProperty") set(value) = setProfileRank(value)

    var profilePercentile: String?
        @JvmName("profilePercentileProperty") get() = getProfilePercentile()
        @JvmName("profilePercentileProperty") set(value) = setProfilePercentile(value)

    /**
     * Assignment goes through setProfileMail, so whitespace is trimmed and null throws.
     */
    var profileMail: String?
        @JvmName("profileMailProperty") get() = getProfileMail()
        @JvmName("profileMailProperty") set(value) = setProfileMail(value)

    var profileMainAchievementCode: String?
        @JvmName("profileMainAchievementCodeProperty") get() = getProfileMainAchievementCode()
        @JvmName("profileMainAchievementCodeProperty") set(value) = setProfileMainAchievementCode(value)

    var profileMainAchievementImgCode: String?
        @JvmName("profileMainAchievementImgCodeProperty") get() = getProfileMainAchievementImgCode()
        @JvmName("profileMainAchievementImgCodeProperty") set(value) = setProfileMainAchievementImgCode(value)

    var profileAcademicRank: String?
        @JvmName("profileAcademicRankProperty") get() = getProfileAcademicRank()
        @JvmName("profileAcademicRankProperty") set(value) = setProfileAcademicRank(value)

    var profileAcademicPhone: String?
        @JvmName("profileAcademicPhoneProperty") get() = getProfileAcademicPhone()
        @JvmName("profileAcademicPhoneProperty") set(value) = setProfileAcademicPhone(value)

    var profilePreferredContactTime: String?
        @JvmName("profilePreferredContactTimeProperty") get() = getProfilePreferredContactTime()
        @JvmName("profilePreferredContactTimeProperty") set(value) = setProfilePreferredContactTime(value)

    var profileAcademicEmail: String?
        @JvmName("profileAcademicEmailProperty") get() = getProfileAcademicEmail()
        @JvmName("profileAcademicEmailProperty") set(value) = setProfileAcademicEmail(value)

    var profileOtherInformation: String?
        @JvmName("profileOtherInformationProperty") get() = getProfileOtherInformation()
        @JvmName("profileOtherInformationProperty") set(value) = setProfileOtherInformation(value)

    var profileKeySpecialties: String?
        @JvmName("profileKeySpecialtiesProperty") get() = getProfileKeySpecialties()
        @JvmName("profileKeySpecialtiesProperty") set(value) = setProfileKeySpecialties(value)

    var profileMailVerified: Boolean?
        @JvmName("profileMailVerifiedProperty") get() = getProfileMailVerified()
        @JvmName("profileMailVerifiedProperty") set(value) = setProfileMailVerified(value)

    var userLevel: Int?
        @JvmName("userLevelProperty") get() = getUserLevel()
        @JvmName("userLevelProperty") set(value) = setUserLevel(value)

    /**
     * firstLevelComplete and isFirstLevelComplete are two names for the key
     * "is_first_level_complete"; a write through either is seen by both.
     */
    var firstLevelComplete: Boolean?
        @JvmName("firstLevelCompleteProperty") get() = isFirstLevelComplete()
        @JvmName("firstLevelCompleteProperty") set(value) = setFirstLevelComplete(value)

    var isFirstLevelComplete: Boolean?
        @JvmName("isFirstLevelCompleteProperty") get() = isFirstLevelComplete()
        @JvmName("isFirstLevelCompleteProperty") set(value) = setFirstLevelComplete(value)

    var userLevelDescription: String?
        @JvmName("userLevelDescriptionProperty") get() = getUserLevelDescription()
        @JvmName("userLevelDescriptionProperty") set(value) = setUserLevelDescription(value)

    var badgeCount: Int?
        @JvmName("badgeCountProperty") get() = getBadgeCount()
        @JvmName("badgeCountProperty") set(value) = setBadgeCount(value)

    var profileCountry: String?
        @JvmName("profileCountryProperty") get() = getProfileCountry()
        @JvmName("profileCountryProperty") set(value) = setProfileCountry(value)

    var profileRegion: String?
        @JvmName("profileRegionProperty") get() = getProfileRegion()
        @JvmName("profileRegionProperty") set(value) = setProfileRegion(value)

    var profileCity: String?
        @JvmName("profileCityProperty") get() = getProfileCity()
        @JvmName("profileCityProperty") set(value) = setProfileCity(value)

    var profileZipCode: String?
        @JvmName("profileZipCodeProperty") get() = getProfileZipCode()
        @JvmName("profileZipCodeProperty") set(value) = setProfileZipCode(value)

    var profileIsUsa: Boolean?
        @JvmName("profileIsUsaProperty") get() = getProfileIsUsa()
        @JvmName("profileIsUsaProperty") set(value) = setProfileIsUsa(value)

    var profileUniversityOrMedicalSchool: String?
        @JvmName("profileUniversityOrMedicalSchoolProperty") get() = getProfileUniversityOrMedicalSchool()
        @JvmName("profileUniversityOrMedicalSchoolProperty") set(value) = setProfileUniversityOrMedicalSchool(value)

    var profileCountryOfUnivesity: String?
        @JvmName("profileCountryOfUnivesityProperty") get() = getProfileCountryOfUnivesity()
        @JvmName("profileCountryOfUnivesityProperty") set(value) = setProfileCountryOfUnivesity(value)

    var profileSpeciality: String?
        @JvmName("profileSpecialityProperty") get() = getProfileSpeciality()
        @JvmName("profileSpecialityProperty") set(value) = setProfileSpeciality(value)

    /**
     * Reading returns "" for a stored "[]", so copying the property to itself replaces "[]" with
     * "".
     */
    var profileLanguages: String?
        @JvmName("profileLanguagesProperty") get() = getProfileLanguages()
        @JvmName("profileLanguagesProperty") set(value) = setProfileLanguages(value)
}
